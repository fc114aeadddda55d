/*
 * Shows one drawable in a dialog whose only content is an ImageView. Tapping the image or touching
 * outside the dialog closes it, and all set-up happens in the constructor.
 */
package net.calrivo.iuclient.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * 图片对话框：显示一张图片，点击关闭
 */
public class ImageDialog extends Dialog {

	/**
	 * title 为空时不显示标题栏
	 */
	public ImageDialog(Context context, String title, Drawable drawable) {
		super(context);
		// requestWindowFeature has to be called before setContentView, so the title decision comes
		// before the content is set.
		if (title == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTitle(title);
		}
		ImageView image = new ImageView(context);
		image.setImageDrawable(drawable);
		// Lets the ImageView resize to the drawable's aspect ratio instead of keeping fixed
		// bounds.
		image.setAdjustViewBounds(true);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(image);
		setCanceledOnTouchOutside(true);
	}
}
