// Stand-in for the QuickAction library: one entry of a QuickAction popup (id, title, icon).
package me.piruin.quickaction;

public class ActionItem {

    private final int actionId;
    final String title;
    final int icon;

    public ActionItem(int actionId, String title, int icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }
}
