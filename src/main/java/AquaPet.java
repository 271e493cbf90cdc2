import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// AquaPet is the main MIDlet class
// The class controls the menus and canvas
// all other aspects of the game occur in PetGameCanvas

public class AquaPet extends MIDlet implements CommandListener {
  // Main Canvas
  PetGameCanvas Canvas;

	// Menu Variables
  Form menuForm;

  TextBox scoreBox; // for keying player name in new highscores

  Alert alert; // for alerts popups

  // alert titles and messages, indexed by alert number
  String[][] messages;

// an array to hold values for the different types of alerts
  AlertType[] alertTypes = { AlertType.WARNING,
                             AlertType.CONFIRMATION,
                             AlertType.ERROR
                           };

  // allocates memory for the game and opens the canvas screen
  public AquaPet() {
    Canvas = new PetGameCanvas(this);
    // startApp does nothing, so the first screen is set here.
    showMainScreen();
  }

  public void startApp() {
  }

  // this method releases the menu screens and sets the canvas as the current screen
  void showMainScreen() {
    // Dropping these references lets the garbage collector reclaim the menu screens.
    menuForm = null;
    scoreBox = null;
    System.gc();
    Display.getDisplay(this).setCurrent(Canvas);
  }

  // displays a text box to type a user name to use in the score list
  void showTextBox () {
    try{
      System.gc();
      scoreBox = new TextBox(Canvas.gameText[56],
                             "",
                             6,
                             TextField.ANY);
      Display.getDisplay(this).setCurrent(scoreBox);
      scoreBox.setCommandListener(this);
      scoreBox.addCommand(Canvas.cmdCancel);
      System.gc();
    } catch(Exception error) {error.printStackTrace();}
  }
  
  // displays a alert dialog popup box with a message indicated by 'i'
  void showAlert (int i) {
    try{
      System.gc();
      // The same index picks both the text and the alert type, so i must be 0, 1 or 2.
      alert = new Alert(messages[i][0],
                         messages[i][1],
                         null,
                         alertTypes[i]);
      // Shown for 3000 ms, then the display returns to the screen that was current before.
      alert.setTimeout(3000);
      Display.getDisplay(this).setCurrent(alert);
      System.gc();
    } catch(Exception error) {error.printStackTrace();}
  }

  // CommandListener code that runs when one of the registered commands is selected on an open menu
  public void commandAction(Command command, Displayable screen) {

    switch(command.getCommandType()) {
    case Command.BACK:
      // On the canvas, BACK and OK become key codes for the game to handle instead of switching
      // screens.
      if(screen == Canvas) {
        Canvas.pendingKey = Canvas.keyMenu; // back key code
      } else {
        showMainScreen();
      }
      break;
    case Command.OK:
      if(screen == Canvas) {
        Canvas.pendingKey = PetGameCanvas.FIRE; // enter key code
      } else {
        String cmdString = scoreBox.getString();
        // An empty entry is ignored without an alert, leaving the text box open.
        if(cmdString == null || cmdString.compareTo("") == 0) { return; }
        byte[] name = cmdString.getBytes();  // get the scorebox text entered by the user
        // check for letters only
        for(int i=0;i<name.length;++i) {
          // Only ASCII letters pass; digits, spaces and any byte from a non-ASCII character fail,
          // so "Al2" is rejected with alert 0.
          if((name[i] < 'A' ||name[i] > 'Z') &&
              (name[i] < 'a' || name[i] > 'z')) {
            showAlert(0);  // display alert indicating user to insert a valid score name
            return;
          }
        }
        Canvas.insertScore(cmdString);
        Canvas.nextState = Canvas.stateSaving;
        Canvas.state = Canvas.stateReturn;
        showMainScreen();
      }
      break; 
    }
  }

  // MIDlet standard method to pause application
  public void pauseApp() {
  }

  // MIDlet standard method to destroy application
  public void destroyApp(boolean unconditional) {
  }
}
