public class GameGlobals {
   public static GameScreen screenImage;
   public static GameScreen2 gameCanvas;
   public static LevelScene menuScreen;
   public static int[] scoreValues;
   /**
    * One record store name per saved slot, picked by selectedSlot.
    */
   public static String[] recordNames = new String[]{"CTAXI_QR", "CTAXI_CA", "CTAXI_ST"};
   public static int hudHeight = 24;
   public static int hudOffset = 25;
   public static int selectedSlot = 0;
   public static short spriteWidth = 12;
   public static short spriteHeight = 1;
   public static short tileSize = 64;
   public static short maxItems = 50;
   public static short maxEnemies = 15;
   public static int startLives = 3;
   public static int maxLives = 4;
   public static byte playerDirection = 0;
   public static byte playerFrame = 1;
   public static int menuState = 0;
   public static int pendingState = 0;

   /**
    * Maps the dialog result to a menu state: 2 when confirmed, 1 when dismissed, otherwise
    * unchanged.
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
