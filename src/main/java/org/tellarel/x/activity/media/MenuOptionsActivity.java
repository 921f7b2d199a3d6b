/*
 * Shows the app's menu entries in a four-column grid and lets the user reorder them with the
 * D-pad. The entries are copied from the BoxXApp instance into temp_array, which the adapter
 * displays. enableMoveState arms move mode for one position, and each arrow key release then swaps
 * that entry with a neighbour in temp_array and mirrors the swap in the adapter. finishMoveState
 * writes the new order back to BoxXApp and to shared preferences as JSON, and marks the result
 * RESULT_OK.
 */
package org.tellarel.x.activity.media;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.adapter.HomeMenuOptionAdapter;
import org.tellarel.x.interfaces.MoveStateListener;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;

public class MenuOptionsActivity extends AppCompatActivity implements MoveStateListener {

    /**
     * True between enableMoveState and finishMoveState; while false, arrow keys only do the grid's
     * normal focus navigation.
     */
    private boolean isMoveState = false;
    /**
     * Current position of the entry being moved in temp_array, updated after every swap so the
     * next key press moves the same entry.
     */
    private int index_move;
    private HomeMenuOptionAdapter option_adapter;
    private ArrayList<Object> temp_array = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_menu_options);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.menu_recycler);
        GridLayoutManager manager = new GridLayoutManager(MenuOptionsActivity.this, 4);
        recyclerView.setLayoutManager(manager);
        // A separate list, so the shared menu list only changes when finishMoveState stores this
        // one.
        temp_array.addAll(BoxXApp.getmInstance().getArray_menu());
        option_adapter = new HomeMenuOptionAdapter(MenuOptionsActivity.this, temp_array);
        recyclerView.setAdapter(option_adapter);

    }

    @Override
    public void onBackPressed() {
        // Clears the shared menu index on leaving, whereas finishMoveState sets it to the moved
        // entry's final position.
        BoxXApp.temp_menu_index = 0;
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Acts only on key release, so one press moves an entry once; the event still goes to
        // super afterwards, which keeps the grid's own focus handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.e("KEYCODE-->", "UP");
                    // Positions 0 to 3 form the top row, so only larger indices have a row above.
                    if (isMoveState && index_move > 3) {

                        Collections.swap(temp_array, index_move, index_move - 4);
                        // The two moves together express a swap: for index_move 6, moving 6 to 2
                        // shifts items 2 to 5 down to 3 to 6, so the old item from 2 sits at 3,
                        // and moving 3 to 6 puts it where the swap placed it.
                        option_adapter.notifyItemMoved(index_move, index_move - 4);
                        option_adapter.notifyItemMoved(index_move - 3, index_move);
                        option_adapter.setFocusToTemp();
                        index_move = index_move - 4;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.e("KEYCODE-->", "Down");
                    // Needs a full row below: with 10 entries, index 5 may move to 9 but index 6
                    // may not.
                    if (isMoveState && index_move < temp_array.size() - 4) {

                        Collections.swap(temp_array, index_move, index_move + 4);
                        option_adapter.notifyItemMoved(index_move, index_move + 4);
                        // Mirror of the up case: for index_move 2, moving 2 to 6 shifts items 3 to
                        // 6 up to 2 to 5, leaving the old item from 6 at 5, which the second move
                        // returns to 2.
                        option_adapter.notifyItemMoved(index_move + 3, index_move);
                        option_adapter.setFocusToTemp();
                        index_move = index_move + 4;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.e("KEYCODE-->", "LEFT");
                    // Left and right walk the flat list, so a move from a row's first column lands
                    // in the last column of the row above.
                    if (isMoveState && index_move >= 1) {
                        Collections.swap(temp_array, index_move, index_move - 1);
                        option_adapter.notifyItemMoved(index_move, index_move - 1);
                        option_adapter.setFocusToTemp();
                        index_move--;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.e("KEYCODE-->", "RIGHT");
                    if (isMoveState && index_move < temp_array.size() - 1) {
                        Collections.swap(temp_array, index_move, index_move + 1);
                        option_adapter.notifyItemMoved(index_move, index_move + 1);
                        option_adapter.setFocusToTemp();
                        index_move++;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    Log.e("KEYCODE-->", "Center");
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    Log.e("KEYCODE-->", "Enter");

                    break;

                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void enableMoveState(int index) {
        this.index_move = index;
        isMoveState = true;
    }

    @Override
    public void finishMoveState() {
        isMoveState = false;
        BoxXApp.temp_menu_index = index_move;
        // The order is kept in two places, the app instance for this run and the "Menu_Array"
        // preference as JSON.
        BoxXApp.getmInstance().setArray_menu(temp_array);
        SharePrefUtil.saveString(MenuOptionsActivity.this, "Menu_Array", new Gson().toJson(temp_array));
        option_adapter.notifyDataSetChanged();
        setResult(RESULT_OK);
    }

    private void resetMenuOrder() {
    }

}
