/*
 * Shows a copy of an ImageView's picture with an optional caption in a dialog whose background is
 * a screenshot of the current screen. Tapping the image or outside it closes the dialog, which is
 * returned already showing.
 */
package vk.photo.downloader.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vk.photo.downloader.R;
import vk.photo.downloader.util.ScreenshotUtils;

public class ImagePreviewer {

    public Dialog showPreview(Context context, ImageView requestingImageView, String photoDescription) {
        // The screenshot is taken before the dialog appears, so it captures the screen underneath.
        BitmapDrawable screenshot = ScreenshotUtils.takeScreenshot(context, requestingImageView.getRootView());

        final View view = LayoutInflater.from(context).inflate(R.layout.view_image_previewer, null);
        final ImageView previewView = (ImageView) view.findViewById(R.id.iv_preview);
        // newDrawable from the constant state gives the preview its own Drawable, so its bounds
        // don't disturb the source view's.
        previewView.setImageDrawable(requestingImageView.getDrawable().getConstantState().newDrawable());
        final TextView descriptionView = (TextView) view.findViewById(R.id.tv_photo_description);
        // An empty description hides the caption view; photoDescription must be non-null.
        if (photoDescription.isEmpty()) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(photoDescription);
        }
        final Dialog dialog = new Dialog(context, R.style.ImagePreviewerTheme);
        dialog.getWindow().setBackgroundDrawable(screenshot);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }
}
