/*
 * Shows one blocking progress dialog at a time: a fixed loading box, a horizontal 0–100 scan bar
 * with Cancel, or a spinner for firmware upgrade. SetEnable arms the object, and any TextShowAt
 * variant shows its dialog only if armed and nothing is already running. Showing a dialog disarms
 * it again, so SetEnable must come before every show. setProgress feeds the bar, and Dismiss
 * closes whichever dialog is open.
 */
package com.seldevex.george.siplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

public class WaitDialog {

	private ProgressDialog mDiaProgress;
	/**
	 * One-shot arm flag: set by SetEnable and cleared by each successful show, so a repeated show
	 * call without re-arming does nothing.
	 */
	private boolean m_bEnable = false;
	/**
	 * True from a show until Dismiss; it stops a second dialog opening over the first.
	 */
	private boolean m_bIsRuning = false;
	
	public void SetEnable(){
		m_bEnable = true;
	}
	
	public void TextShowAt(Context context) {
		if (m_bEnable == true && m_bIsRuning == false) {
			mDiaProgress = ProgressDialog.show(context, "Loading...",
					"Loading data from device, please wait...", false, false);
			m_bIsRuning = true;
			m_bEnable = false;
		}
	}
	
	public void TextShowAt2(Context context){
		if (m_bEnable == true && m_bIsRuning == false) {
			
			mDiaProgress = new ProgressDialog(context);
			mDiaProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDiaProgress.setTitle("Scan Device...");
			mDiaProgress.setMessage("Scan device, please wait...");
			// 是否为不明确的进度条
			mDiaProgress.setIndeterminate(false);
			// 设置ProgressDialog 的进度条是否可以按退回键取消;能否点触外围解除
			mDiaProgress.setCancelable(false);
			// 设置初始进度
			mDiaProgress.setProgress(0);
			// 设置ProgressDialog 最大进度
			mDiaProgress.setMax(100);

			// 为dialog增加button
			mDiaProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						// Cancel goes through Dismiss, not dialog.dismiss, so m_bIsRuning is also
						// cleared and setProgress then reports the stop.
						public void onClick(DialogInterface dialog, int which) {
							Dismiss();
						}
					});
			mDiaProgress.show();

			m_bIsRuning = true;
			m_bEnable = false;

		}
	}

	
	public void TextShowAt3(Context context){
		if (m_bEnable == true && m_bIsRuning == false) {
			mDiaProgress = new ProgressDialog(context);
			mDiaProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDiaProgress.setTitle("Firmware upgrade...");
			mDiaProgress.setMessage("Don't reboot device please wait...");
			// 设置ProgressDialog 的进度条是否可以按退回键取消;能否点触外围解除
			mDiaProgress.setCanceledOnTouchOutside(false);
			mDiaProgress.setCancelable(false);

			mDiaProgress.getWindow().setGravity(Gravity.CENTER);
			mDiaProgress.show();

			m_bIsRuning = true;
			m_bEnable = false;
		}
	}
	

	/**
	 * Returns 1 once the dialog has been dismissed (for example by Cancel) and 0 while it is
	 * shown, so a caller's progress loop can tell when to stop.
	 */
	public int setProgress(int status) {
		mDiaProgress.setProgress(status);
		if (m_bIsRuning == false) {
			return 1;
		}
		return 0;
	}
	
	public void Dismiss(){
		// The guard makes repeated Dismiss calls harmless; only the first one closes the dialog.
		if(m_bIsRuning == true){
			mDiaProgress.dismiss();
			m_bIsRuning = false;
		}
	}
	
}
