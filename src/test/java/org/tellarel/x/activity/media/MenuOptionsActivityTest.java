/*
 * Reorders the home menus on a TV by opening the menu options grid from the home menu row. A long
 * press and the popup's first action start a move, two D-pad rights carry the item along, and a
 * click ends the move. The new order is then checked in four places: the grid, `BoxXApp`'s
 * in-memory menu list, the Gson JSON saved under "Menu_Array" in shared preferences, and the home
 * menu row after going back. Setup registers and confirms the device, marks it paid, and sets its
 * id and MAC before Home starts.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.AppHost;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.model.MenuModel;
import org.tellarel.x.utils.SharePrefUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The television qualifiers and the TV application make `BoxXApp.isIsTV()` true, which the test
 * asserts first.
 */
@Config(qualifiers = "w960dp-h540dp-land-television", application = AppHost.TvApp.class)
public class MenuOptionsActivityTest extends AppTestBase {

    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private List<String> names(RecyclerView list, String textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) itemInView(list, i).findViewById(id(textId))).getText().toString());
        }
        return names;
    }

    private RecyclerView homeMenuRow() {
        View menuRow = itemInView((RecyclerView) host.find("home_recyclerview"), 1);
        return menuRow.findViewById(id("home_item_recycler"));
    }

    private void key(int keyCode) {
        // Only an ACTION_UP event is sent, and the UI settles after each key.
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.settle();
    }

    @Test
    public void longPressMoveAndDpadReorderTheMenusAndTheHomeMenuRowFollows() throws Exception {
        assertTrue(BoxXApp.isIsTV());
        registerAndConfirm("me@example.com");
        server.markPaid(DEVICE);
        BoxXApp.getmInstance().setDevice_id(DEVICE);
        BoxXApp.getmInstance().setMacAddress("m");
        host.start(new Intent(host.app, HomeActivity.class), -1);

        itemInView((RecyclerView) host.find("home_recyclerview"), 1).findViewById(id("imgBtn_option")).performClick();
        host.settle();
        assertEquals(MenuOptionsActivity.class, host.current().getClass());

        RecyclerView grid = (RecyclerView) host.find("menu_recycler");
        View liveTv = itemInView(grid, 0);
        // The long press opens a popup. The following click and the popup's first child start
        // moving Live TV, the item at position 0.
        liveTv.performLongClick();
        liveTv.performClick();
        ViewGroup popup = (ViewGroup) shadowOf(host.app).getLatestPopupWindow().getContentView();
        popup.getChildAt(0).performClick();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Clicks whatever item is now at position 0 to end the move.
        itemInView(grid, 0).performClick();
        host.settle();

        // Live TV moves from first to third, and Movies and Series shift left one place each.
        List<String> order = Arrays.asList("Movies", "Series", "Live TV", "Apps", "Kodi");
        assertEquals(order, names(grid, "txt_description"));
        List<String> kept = new ArrayList<>();
        for (Object menu : BoxXApp.getmInstance().getArray_menu()) {
            kept.add(((MenuModel) menu).getName());
        }
        assertEquals(order, kept);
        // Parses the saved preference JSON back into menu models to check the stored order.
        List<MenuModel> saved = new Gson().fromJson(SharePrefUtil.getString(host.app, "Menu_Array", ""),
                new TypeToken<List<MenuModel>>() { }.getType());
        assertEquals("Live TV", saved.get(2).getName());

        host.back();
        assertEquals(HomeActivity.class, host.current().getClass());
        // Home's menu row is rebuilt in the new order after going back.
        assertEquals(order, names(homeMenuRow(), "txt_menu_item_detail"));
    }
}
