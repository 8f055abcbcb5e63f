import javax.microedition.lcdui.Image;

/**
 * The help carousel: a page a help entry, turned with 4 and 6, each with a detail view. GameScreen
 * reads resource 262147 into itemData and drives the carousel through these fields.
 */
public final class Carousel {
    public static int[][] itemData;
    public static Menu[] menus;
    public static Menu activeMenu;
    public static Menu introMenu;
    public static Menu detailMenu;
    public static Image leftArrow;
    public static Image rightArrow;
    // The detail text id of each page, and the one the detail view shows.
    public static int[] pages;
    public static int pageCount;
    public static int currentPage;
    // The menu to show: a page index, -1 the intro, -2 the detail; shownIndex is the one shown.
    public static int selected;
    public static int shownIndex;
    public static int lastIndex;
    public static int selectCommand;
    public static int time;

    // The titles of the entries (column 0).
    public static String[] loadTitles() {
        String[] titles = new String[itemData[0].length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = PainterFactory.getText(itemData[0][i]);
        }
        return titles;
    }

    public static void open(int[] texts, int[] details, int[] titleIds, int[] icons, String[] titles, int command,
            int menuType) {
        selectCommand = command;
        pages = details;
        pageCount = texts.length;
        leftArrow = arrow(true);
        rightArrow = arrow(false);
        int w = PainterFactory.getWidth();
        int h = PainterFactory.getHeight() - PainterFactory.getBarHeight();
        int pageWidth = pageCount > 1 ? w - 2 * (rightArrow.getWidth() + 5) : w;
        menus = new Menu[pageCount];
        for (int i = 0; i < pageCount; i++) {
            Image[] icon = null;
            if (icons[i] >= 2 && icons[i] <= 4) {
                OffscreenBuffer b = new OffscreenBuffer(20, 20);
                Menu.fillArea(b.graphics, 0, 0, 20, 20, 0xFFFFFF);
                PuzzlePiece.paintShape(b.graphics, 10, 10, 16, icons[i]);
                icon = new Image[]{b.image};
            }
            menus[i] = page(titles[i], PainterFactory.getText(texts[i]), icon, command, menuType, pageWidth, h);
        }
        introMenu = page(PainterFactory.getText(103), PainterFactory.getText(215), null, 0, menuType, w, h);
        detailMenu = page(PainterFactory.getText(103), "", null, 0, menuType, w, h);
        selected = 0;
        shownIndex = 0;
        lastIndex = 0;
        time = 0;
        activeMenu = null;
    }

    private static Menu page(String title, String text, Image[] icon, int command, int type, int w, int h) {
        Menu m = new Menu();
        m.setup(1, 1, 3);
        m.setImageTitle(title, null, 1);
        m.addItem(0, command, text, icon, 0);
        m.setCommands(command, PainterFactory.BACK);
        m.setType(type);
        m.setBounds(0, 0, w, h);
        return m;
    }

    private static Image arrow(boolean left) {
        OffscreenBuffer b = new OffscreenBuffer(8, 15);
        Menu.fillArea(b.graphics, 0, 0, 8, 15, 0xE9E9E9);
        b.graphics.setColor(0x404040);
        b.graphics.fillTriangle(left ? 0 : 7, 7, left ? 7 : 0, 0, left ? 7 : 0, 14);
        return b.image;
    }
}
