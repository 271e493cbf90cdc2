// PetStats is a data structure for holding
// the pet's attribute values

public class PetStats {
  /**
   * A plain holder; every field is zero until code sets it.
   */
  int health;
  int nutrition;
  int growth;
  int mood;
  int experience;
  int cleanliness;
  int quality;
  int joy;
  int fun;
  int oxygen;
  int intelligence;
  int rest;
  int pressure;
  int energy;
  int level;
  int kindness;
  int drive;
  int hunger; 
  int kind;
  int posX;
  int posY;
  int targetX;
  int targetY;
  int targetIndex;
  int edgeX;
  int edgeY;
  int velocityX;
  int velocityY;
  int screenX;
  int screenY;
  int frame;
  int travelTimer;
  int actionTimer;
  int turning;
}
