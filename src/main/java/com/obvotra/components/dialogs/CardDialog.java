package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * CARD DIALOG
 * defines a dialog box for easy choosing of items from a card
 */
public class CardDialog extends Dialog implements android.view.View.OnClickListener {

    private ListView cardList;
    private List<CardAction> cards;

    /**
     * The list is kept by reference. Clicking a row calls perform() on the holder at that same
     * index, because the adapter rows are built from this list in the same order.
     */
    public CardDialog(Activity activity, List<CardAction> list_item_card)	{
        super(activity, AppResources.StyleRes.CardDialogTheme);

        setOwnerActivity(activity);

        this.cards = list_item_card;

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.card_dialog);

        cardList = (ListView) findViewById(AppResources.IdRes.card_list);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Utils.logDebug("CardDialog", "Entro on Item Click, " + position);
                CardDialog.this.dismiss();
                list_item_card.get(position).perform();
            }
        });
    }

    /**
     * The owner activity must implement DialogHost, or the cast throws ClassCastException before
     * the dialog is shown.
     */
    @Override
    public void onClick(final View v) {
        // The adapter is rebuilt on every click from each holder's current getValue, so later
        // changes to the values appear.
        List<String> strings = new ArrayList<String>();
        for (int i1=0; i1<cards.size(); i1++) {
            strings.add(cards.get(i1).getValue());
        }
        ArrayAdapter<String> mArr=new ArrayAdapter<String>(getContext().getApplicationContext(),
                AppResources.LayoutRes.list_item,strings);
        cardList.setAdapter(mArr);
        mArr.notifyDataSetChanged();
        ((DialogHost) getOwnerActivity()).attach(this);
        //put in the correct spot next to the clicked view
        int[] pos = {0, 0};
        v.getLocationOnScreen(pos);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // TOP|LEFT makes x and y count from the screen's top-left corner. For example, a view at
        // (100, 500) puts the dialog at (140, 430) pixels.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = pos[0]+40;
        wmlp.y = pos[1]-70;
        show();
    }

    public interface DialogHost {
        void attach(Dialog effectsDialog);
    }
}
