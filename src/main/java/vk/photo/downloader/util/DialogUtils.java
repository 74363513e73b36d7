package vk.photo.downloader.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import vk.photo.downloader.R;

public class DialogUtils {

    public static void showNoNetworkDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.no_network).setPositiveButton(R.string.ok, null).show();
    }

    public static void showAccountDeactivatedDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.account_deactivated).setPositiveButton(R.string.ok, null).show();
    }

    public static void showStopConfirmDialog(Context context, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context).setMessage(R.string.stop_confirm)
                .setPositiveButton(R.string.yes, yes).setNegativeButton(R.string.no, no).show();
    }

    public static void showDownloadCompleteDialog(Context context, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context).setMessage(R.string.download_complete).setPositiveButton(R.string.ok, ok).show();
    }
}
