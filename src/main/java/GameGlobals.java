/**
 * Static state shared across the game: screen and canvas references, career and sound data, three
 * record names, score-table layout numbers, and the menu state that updateMenuState sets from the
 * dialog result.
 */
public class GameGlobals {
   public static GameScreen gameScreen;
   public static GameScreen2 gameCanvas;
   public static LevelScene careerData;
   public static int[] soundSettings;
   public static String[] recordNames = new String[]{"CTAXI_QR", "CTAXI_CA", "CTAXI_ST"};
   public static int portraitWidth = 24;
   public static int portraitHeight = 25;
   public static int selectedSlot = 0;
   public static short scoreRowHeight = 12;
   public static short scoreNameX = 1;
   public static short scoreValueX = 64;
   public static short scoreTop = 50;
   public static short maxEnemies = 15;
   public static int scoreRanks = 3;
   public static int scoreTables = 4;
   public static byte playerDirection = 0;
   public static byte slotOffset = 1;
   public static int menuState = 0;
   public static int pendingState = 0;

   /**
    * Confirmation is checked first, so it wins if both report true; when neither does, menuState
    * keeps its value and repeated calls change nothing.
    */
   public static final void updateMenuState() {
      if (Dialog.isConfirmed()) {
         menuState = 2;
      } else {
         if (Dialog.isDismissed()) {
            menuState = 1;
         }

      }
   }
}
