/*
 * Shows a single custom dialog with two image buttons and reports the user's choice to a listener.
 * One process-wide instance holds the activity, handler, tablet flag and listener. initialize must
 * be called before showLetsAvatarEditDialog, which stores the listener and posts a runnable to the
 * handler. That runnable swaps in a new AvatarDialogFragment under the tag "dialog". The
 * fragment's constructor copies the activity, listener and tablet flag from the instance, so later
 * changes to it do not reach a fragment already built; on tablets the fragment also centres and
 * wraps its view and sizes the window to a square.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageButton;

/**
 * アバター編集ダイアログの表示（シングルトン）
 *
 */
public class LetsAvatarEditDialog {

    private Activity mActivity =null;
    private Handler mHandler = null;
    private boolean mTablet = false;
    /**
     * Created once, eagerly, and returned by get(); the dialog fragment reads its state from this
     * instance rather than from fragment arguments.
     */
    private static final LetsAvatarEditDialog self = new LetsAvatarEditDialog();
    /**
     * Replaced on every show request that passes the API check; a fragment picks up whatever value
     * is stored here at the moment it is constructed.
     */
    private LetsAvatarEditDialogListener closelistener;
    /**
     * API level from which smallestScreenWidthDp is read and the dialog is shown; below it the
     * tablet flag stays false and no dialog is posted.
     */
    private static final int DIALOG_SHOW_MIN_API = 13;

    public static LetsAvatarEditDialog get() {
        return self;
    }

    private Activity getActivity() {
        return this.mActivity;
    }

    private boolean isTablet() {
        return mTablet;
    }

    private LetsAvatarEditDialogListener getCloselistener() {
        return this.closelistener;
    }

    /**
     * Activity とHandler のセットアップ
     * @param act
     * @param handler
     */
    public void initialize(Activity act, Handler handler) {
        // Must run before any show request, because the posted runnable uses both the activity and
        // the handler stored here. For example, a device whose shortest side is 800dp counts as a
        // tablet, and one at 360dp does not.
        mActivity = act;
        mHandler = handler;
        // API Level 13未満ならタブレット対応しない
        if (android.os.Build.VERSION.SDK_INT < LetsAvatarEditDialog.DIALOG_SHOW_MIN_API) {
            // Returning here also keeps smallestScreenWidthDp, which older platforms lack, from
            // being read.
            mTablet = false;
            return;
        }
        // タブレット判定（API Level 13以上、最小幅600dp以上）
        mTablet = mActivity.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? true : false;
    }

    /**
     * 何もしない
     */
    public void show() {
        return;
    }

    /**
     * ダイアログ表示処理
     * @return
     */
    public boolean showLetsAvatarEditDialog(LetsAvatarEditDialogListener closelistener) {

        boolean bRet = false;
        // API Level 13未満はご遠慮いただく
        if (android.os.Build.VERSION.SDK_INT < LetsAvatarEditDialog.DIALOG_SHOW_MIN_API) {
            bRet = false;
        } else {
            // Stored before the post so that the fragment constructed inside the runnable captures
            // this listener.
            this.closelistener = closelistener;
            // Posting defers the fragment transaction to the handler's thread, so the dialog
            // appears only after this method has already returned.
            mHandler.post(
                    new Runnable() {
                        public synchronized void run() {
                            FragmentTransaction ft
                                    = mActivity.getFragmentManager().beginTransaction();
                            Fragment prev = mActivity.getFragmentManager().findFragmentByTag("dialog");
                            // Removing any fragment already under the tag replaces an earlier
                            // dialog rather than stacking a second one on top of it.
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            // Adding to the back stack lets the back key pop the dialog fragment.
                            ft.addToBackStack(null);
                            // Create and show the dialog.
                            DialogFragment newFragment = new AvatarDialogFragment();
                            // show adds the fragment to this transaction and commits it.
                            newFragment.show(ft, "dialog");
                        }
                    }
            );
            // True means the request was queued, not that the dialog is already visible.
            bRet = true;
        }

        return bRet;
    }

    /**
     * Dialog Fragment本体
     *
     */
    public static class AvatarDialogFragment extends DialogFragment {

        private View myCustomView = null;
        private final Activity activity;
        private final LetsAvatarEditDialogListener closelistener;
        private final boolean tablet;

        /**
         * Reads the singleton every time it runs, including when the framework recreates the
         * fragment through this no-argument constructor, so initialize must already have been
         * called.
         */
        public AvatarDialogFragment() {
            super();
            LetsAvatarEditDialog cdf   = LetsAvatarEditDialog.get();
            this.activity       = cdf.getActivity();
            this.closelistener  = cdf.getCloselistener();
            this.tablet         = cdf.isTablet();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Log.i("AvatarDialogFragment", "onCreateDialog");

            // ダイアログを作成
            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());

            // レイアウトからView取得
            myCustomView = getActivity().getLayoutInflater().inflate(R.layout.avatar_edit_notshow_dialog, null, false);
            // ViewからImageButton取得
            final ImageButton yesButton = (ImageButton) myCustomView.findViewById(R.id.yesButton);
            final ImageButton noButton = (ImageButton) myCustomView.findViewById(R.id.noButton);
            // Viewセット
            builder.setView(myCustomView);

            // The dialog is built here, before the handlers are attached, so that the button
            // handlers below can dismiss it.
            final AlertDialog dialog = builder.create();

            // ===============================================================
            // OKボタン押下
            // ===============================================================
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button reports its own callback and then dismisses; dismiss does not
                    // trigger onCancel, so onClosed is not also called.
                    if(closelistener!=null) closelistener.onTouch();
                    dialog.dismiss();
                }
            });
            // ===============================================================
            // 表示しないボタン押下
            // ===============================================================
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onCanceled belongs to the not-show button and is distinct from onClosed,
                    // which comes only from a cancel.
                    if(closelistener!=null) closelistener.onCanceled();
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        @Override
        public void onStart() {
            // DialogFragment shows its dialog in super.onStart, so after this call the custom view
            // is attached and its parents can be reached.
            super.onStart();
            if( tablet ) {
                // タブレットはWRAP_CONTENT
                forceWrapContent(myCustomView);
            }
        }

        @Override
        public void onResume(){
            super.onResume(); //これがないとエラーが発生する。
            if(tablet) {
                View datelayout = getDialog().findViewById(R.id.imageview1);

                // Window を作るActivityからデバイス幅を取って画面サイズの80%とする
                WindowManager wm = this.getActivity().getWindowManager();
                // With a display 1280 pixels wide this gives 1024, and the window becomes 1024 by
                // 1024 pixels.
                int width = (int) (wm.getDefaultDisplay().getWidth() * 0.8);
                // ダイアログサイズを取得した画面サイズの80%に設定(高さも同じくする)
                getDialog().getWindow().setLayout(width, width); //※getDialog()を忘れずに！
            }
        }

        /**
         * 自身と親Viewを中央寄せ・WRAP_CONTENT へ変更
         * @param v
         */
        private void forceWrapContent(View v) {
            View current = v;
            try {
                // Gravity is changed only for frame or window layout params; other types keep
                // their gravity but still get wrap-content sizes below.
                if (current.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams) { 								((android.widget.FrameLayout.LayoutParams) current.getLayoutParams()).gravity = Gravity.CENTER;
                } else if (current.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    ((WindowManager.LayoutParams) current.getLayoutParams()).gravity = Gravity.CENTER;
                }
            } catch (ClassCastException e) {
            }
            current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            current.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            current.requestLayout();

            // Walks up the parent chain, centring and wrapping each ancestor until there is no
            // parent or the parent is not a View.
            do {
                ViewParent vp = current.getParent();
                if (vp != null) {
                    try {
                        // The top of a window's hierarchy is not a View, so this cast throws and
                        // the catch ends the walk, leaving current at the last View ancestor.
                        current = (View) vp;
                        if (current.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams) {									((android.widget.FrameLayout.LayoutParams) current.getLayoutParams()).gravity = Gravity.CENTER;
                        } else if (current.getLayoutParams() instanceof WindowManager.LayoutParams) {
                            ((WindowManager.LayoutParams) current.getLayoutParams()).gravity = Gravity.CENTER;
                        }
                    } catch (ClassCastException e) {
                        break;
                    }
                    current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    current.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    break;
                }
            } while (current.getParent() != null);
            // A single layout request on the highest View reached covers the whole wrapped chain.
            current.requestLayout();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Runs when the dialog is cancelled by the back key or an outside touch, not when a
            // button dismisses it.
            if(closelistener!=null) closelistener.onClosed();
        }

    }
}
