/*
 * Shows a full-screen, non-cancelable country picker and reports the choice to a
 * CountrySelectListener. The constructor builds and shows the dialog, then reads the game id and
 * client secret from AppConfig. showDialog wires the views and sets an adapter over the shared
 * countries list. It then calls loadCountryList, which fills that list from a string-array
 * resource, sorts it and pushes it to the adapter. A tap on a list row, on one of three header
 * rows or on the back image dismisses the dialog, then calls the listener with a number and name,
 * or calls onCancel.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.ctool.CountryAdapter;
import com.zalbezo.gp.ctool.CountryComparator;
import com.zalbezo.gp.ctool.CountryItem;
import com.zalbezo.gp.ctool.PinyinConverter;
import com.zalbezo.gp.ctool.PinyinHelper;
import com.zalbezo.gp.ctool.SideBar;
import com.zalbezo.gp.listener.CountrySelectListener;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryDialog implements OnClickListener {

    private String gameId;
    private String clientSecret;
    private Dialog dialog;
    private Activity activity;
    private CountrySelectListener selectListener;

    /**
     * A null listener is logged and the constructor returns early, so no dialog is built and
     * activity stays unset. Every later path needs a non-null listener, because each close calls
     * it without a check.
     */
    public CountryDialog(Activity activity, CountrySelectListener selectListener) {
        this.selectListener = selectListener;
        if (selectListener == null) {
            LogUtil.d("onRegistListener 监听失败");
            return;
        }
        this.activity = activity;
        showDialog();
        loadSdkConfig();
    }

    public void loadSdkConfig() {
        gameId = AppConfig.getInstance(activity).gameId;
        clientSecret = AppConfig.getInstance(activity).clientSecret;
        LogUtil.d("GAME_ID:" + gameId);
    }

    public void showDialog() {
        // The style, window animation and layout are all looked up by type and name through
        // MResource, not through generated resource constants.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity,
            "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "coogame_country"));
        // Not cancelable, so the back key and outside taps do not close it; only the back image or
        // a selection does.
        dialog.setCancelable(false);

        // The list and its helpers must exist before the adapter and loadCountryList, further
        // down, use them.
        countries = new ArrayList<>();
        countryComparator = new CountryComparator();
        initialConverter = new PinyinHelper();
        pinyinConverter = new PinyinConverter();
        countryListView = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_lv_list"));
        cleanText = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_iv_cleartext"));
        hintText = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_dialog"));
        sideBar = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_sidebar"));
        backImg = dialog.findViewById(MResource.getIdByName(activity, "id",
            "im_are_back"));

        View headerView = View.inflate(activity, MResource.getIdByName(activity, "layout",
            "coogame_country_head"), null);
        // The header holds three quick-pick rows and takes list position 0, which shifts every
        // country row down by one. It is not selectable itself: only its rows take taps.
        countryListView.addHeaderView(headerView, null, false);

        layout1 = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_name1"));
        layout2 = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_name2"));
        layout3 = dialog.findViewById(MResource.getIdByName(activity, "id",
            "country_name3"));

        countryNumber1 = headerView.findViewById(MResource.getIdByName(activity, "id",
            "country_number1"));
        countryNumber2 = headerView.findViewById(MResource.getIdByName(activity, "id",
            "country_number2"));
        countryNumber3 = headerView.findViewById(MResource.getIdByName(activity, "id",
            "country_number3"));

        countryName1 = headerView.findViewById(MResource.getIdByName(activity, "id",
            "tv_name1"));
        countryName2 = headerView.findViewById(MResource.getIdByName(activity, "id",
            "tv_name2"));
        countryName3 = headerView.findViewById(MResource.getIdByName(activity, "id",
            "tv_name3"));

        sideBar.setTextView(hintText);

        backImg.setOnClickListener(this);
        Collections.sort(countries, countryComparator); // 按照a-z进行排序
        // 设置ListView的适配器
        countryAdapter = new CountryAdapter(activity, countries);
        countryListView.setAdapter(countryAdapter);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        // Row taps arrive through the header-wrapping adapter, whose getItemId subtracts the one
        // header before it asks CountryAdapter; the resulting id is then used as an index into
        // countries. Example: the first country row is position 1, which maps to wrapped position
        // 0.
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog is dismissed before the listener is called, so the listener runs with
                // the picker already closed.
                dialog.dismiss();

                String countryName = countries.get((int) parent.getAdapter().getItemId(position)).name;
                String countryNumber = countries.get((int) parent.getAdapter().getItemId(position)).number;
                LogUtil.d("countryName:" + countryName);
                LogUtil.d("countryNumber:" + countryNumber);

                selectListener.onCountrySelected(countryNumber, countryName);
            }

        });

        // The list is filled after the adapter is attached, so updateList can refresh rows that
        // are already bound to the ListView.
        loadCountryList();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each click compares the view's id against ids looked up by name at that moment. The back
        // image cancels. Each header row reports the number and name from its own two TextViews,
        // so what is sent is whatever text the header layout shows.
        if (v.getId() == MResource.getIdByName(activity, "id", "im_getcode")
            || v.getId() == MResource.getIdByName(activity, "id", "im_mima_ok")) {

        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_are_back")) {
            dialog.dismiss();
            selectListener.onCancel();
        }

        else if (v.getId() == MResource.getIdByName(activity, "id", "country_name1")) {
            dialog.dismiss();
            LogUtil.d("country_number1.getText().toString()");
            selectListener.onCountrySelected(countryNumber1.getText().toString(), countryName1.getText().toString());
        }

        else if (v.getId() == MResource.getIdByName(activity, "id", "country_name2")) {
            dialog.dismiss();
            selectListener.onCountrySelected(countryNumber2.getText().toString(), countryName2.getText().toString());
        }

        else if (v.getId() == MResource.getIdByName(activity, "id", "country_name3")) {
            dialog.dismiss();
            selectListener.onCountrySelected(countryNumber3.getText().toString(), countryName3.getText().toString());
        }
    }

    /**
     * These views and helpers are all created in showDialog; countries is the one list shared with
     * the adapter and filled by loadCountryList.
     */
    private ListView countryListView;
    private CountryAdapter countryAdapter;
    private CountryComparator countryComparator;
    private List<CountryItem> countries;
    private ImageView cleanText;
    private ImageView backImg;
    private PinyinHelper initialConverter;
    private PinyinConverter pinyinConverter;
    private SideBar sideBar;
    private TextView hintText;

    private RelativeLayout layout1;
    private RelativeLayout layout2;
    private RelativeLayout layout3;
    private TextView countryNumber1;
    private TextView countryNumber2;
    private TextView countryNumber3;
    private TextView countryName1;
    private TextView countryName2;
    private TextView countryName3;

    /**
     * Builds one CountryItem per entry of the country_code_list array. Each entry must contain a
     * '*' followed by text, or parts[1] throws ArrayIndexOutOfBoundsException. For example,
     * "Name*82" gives name "Name" and number "82", and any further '*' parts are dropped.
     */
    private void loadCountryList() {
        String[] stringArray = activity.getResources().getStringArray(
            MResource.getIdByName(activity, "array", "country_code_list"));
        int length = stringArray.length;
        for (int i = 0; i < length; i++) {
            // each entry is "name*number"
            String[] parts = stringArray[i].split("\\*");
            String countryName = parts[0];
            String countryNumber = parts[1];
            // 把汉字转成拼音
            String pinyin = pinyinConverter.toPinyin(countryName);
            CountryItem country = new CountryItem(countryName, countryNumber, pinyin);
            String sortLetter = initialConverter.getSortLetter(pinyin);
            // When no letter comes from the pinyin, the raw name is tried instead; if both give
            // null, the item keeps a null sortLetter.
            if (sortLetter == null) {
                sortLetter = initialConverter.getSortLetter(countryName);
            }
            country.sortLetter = sortLetter;
            countries.add(country);
        }
        // The sort puts the filled list in comparator order before the adapter is told to redraw.
        Collections.sort(countries, countryComparator);
        countryAdapter.updateList(countries);
    }
}
