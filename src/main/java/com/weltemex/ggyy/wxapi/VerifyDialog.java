/*
 * Shows a dialog titled with the user's current points score that the back key cannot close, so
 * the user must pick a button: get_score dismisses it and opens the AppConnect offer wall to earn
 * points, and cancle only dismisses it.
 */
package com.weltemex.ggyy.wxapi;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.waps.AppConnect;

import com.weltemex.ggyy.R;

public class VerifyDialog extends AlertDialog implements View.OnClickListener {

    public VerifyDialog(Context context , int score) {
        super(context);
        setCancelable(false);
        setTitle("当前积分：" + score);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_verify, null);
        setView(v);
        v.findViewById(R.id.get_score).setOnClickListener(this);
        v.findViewById(R.id.cancle).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.get_score:
            dismiss();
            AppConnect.getInstance(getContext()).showOffers(getContext());
            break;
        case R.id.cancle:
            dismiss();
            break;
        }
    }
}
