/**
 * Stand-in for the publisher's online extras panel, which cannot be had here: its menu says the
 * panel is offline and closes with OK.
 */
public final class Panel {
    public Menu menu;
    public boolean visible;
    public boolean busy;

    public final String getTitle() {
        return PainterFactory.getText(60);
    }

    public final int getState() {
        return 0;
    }

    public final boolean isEnabled(int feature) {
        return false;
    }

    public final void start() {
        menu = new Menu();
        menu.setup(1, 1, 3);
        menu.setImageTitle(getTitle(), null, 1);
        menu.addItem(0, 1, PainterFactory.getText(61), null, 0);
        menu.setCommands(1, 0);
        menu.setBounds(0, 0, PainterFactory.getWidth(), PainterFactory.getHeight());
        visible = true;
    }

    // 1 once the menu gave a command, which hides the panel; else 0.
    public final int update(int dt) {
        if (menu == null || menu.update(dt) == null) {
            return 0;
        }
        visible = false;
        return 1;
    }
}
