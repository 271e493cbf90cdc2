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
}
