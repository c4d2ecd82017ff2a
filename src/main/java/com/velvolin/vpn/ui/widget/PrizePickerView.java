/*
 * Shows a number as three AutoPickerView wheels, one each for the units, tens and hundreds digit,
 * and reports when every wheel has finished a selection. Each wheel's select callback sets its own
 * flag. When all three flags are true, the listener's onPickerComplete fires and the flags are
 * cleared, so the next round needs a fresh report from every wheel. setDisplayNum and
 * setSelectDisplayNum split a long into its last three decimal digits, and startSpinning starts
 * all three wheels.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

public class PrizePickerView extends RelativeLayout {

    private AutoPickerView unitView;
    private AutoPickerView decadeView;
    private AutoPickerView hundredView;
    private PickerListener pickerListener;

    /**
     * Per-wheel latches: the order in which wheels report does not matter. A wheel that reports
     * twice before the others only sets an already-true flag again.
     */
    private boolean unitSelected = false;
    private boolean decadeSelected = false;
    private boolean hundredSelected = false;

    public PrizePickerView(Context context) {
        super(context);
        initView(context);
    }

    public PrizePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PrizePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * With a null context nothing is inflated, the three wheel fields stay null and no select
     * listeners are bound.
     */
    private void initView(Context context) {
        if (context != null) {
            LayoutInflater.from(context).inflate(R.layout.layout_pickerview, this);
            hundredView = findViewById(R.id.auto_pick_hundred_view);
            decadeView = findViewById(R.id.auto_pick_decade_view);
            unitView = findViewById(R.id.auto_pick_unit_view);
            bindListeners();
        }
    }

    private void bindListeners() {
        hundredView.setOnSelectListener(new AutoPickerView.OnSelectListener() {
            @Override
            public void onSelected(String text) {
                hundredSelected = true;
                // Each of the three callbacks checks all flags, so whichever wheel reports last
                // triggers completion.
                if(allSelected()) {
                    if(pickerListener != null) {
                        pickerListener.onPickerComplete();
                    }
                    // Reset runs even when no listener is set, so completion state never carries
                    // over into the next round.
                    resetSelections();
                }
            }
        });
        decadeView.setOnSelectListener(new AutoPickerView.OnSelectListener() {
            @Override
            public void onSelected(String text) {
                decadeSelected = true;
                if(allSelected()) {
                    if(pickerListener != null) {
                        pickerListener.onPickerComplete();
                    }
                    resetSelections();
                }
            }
        });
        unitView.setOnSelectListener(new AutoPickerView.OnSelectListener() {
            @Override
            public void onSelected(String text) {
                unitSelected = true;
                if(allSelected()) {
                    if(pickerListener != null) {
                        pickerListener.onPickerComplete();
                    }
                    resetSelections();
                }
            }
        });
    }

    private void resetSelections() {
        hundredSelected = false;
        decadeSelected = false;
        unitSelected = false;
    }

    private boolean allSelected() {
        if (hundredSelected && decadeSelected && unitSelected) {
            return true;
        }
        return false;
    }

    /**
     * Digits are taken with % and / on the long before the int cast, e.g. 4257 gives unit 7,
     * decade 5 and hundred 2, and the 4 is dropped. Java keeps the sign on %, so -123 gives -3, -2
     * and -1.
     */
    public void setDisplayNum(long displayNum) {
        unitView.setDisplayNum((int) (displayNum % 10));
        decadeView.setDisplayNum((int) (displayNum / 10 % 10));
        hundredView.setDisplayNum((int) (displayNum / 100 % 10));
    }

    public void setOnPickerSelectListener(PickerListener listener) {
        this.pickerListener = listener;
    }

    public interface PickerListener {
        void onPickerComplete();
    }

    /**
     * Same digit split as setDisplayNum, but each digit is passed as a string, e.g. 38 becomes
     * "8", "3" and "0".
     */
    public void setSelectDisplayNum(long displayNum) {
        Logger.log("分别给三个 AutoPickerView 控件设置值："+displayNum);
        unitView.setSelectedStr(""+(int)(displayNum % 10));
        decadeView.setSelectedStr(""+(int) (displayNum / 10 % 10));
        hundredView.setSelectedStr(""+(int) (displayNum / 100 % 10));
    }

    /**
     * The wheels are started one after another on the calling thread, in hundreds, tens, units
     * order.
     */
    public void startSpinning() {
        hundredView.startSpinning();
        decadeView.startSpinning();
        unitView.startSpinning();
    }
}
