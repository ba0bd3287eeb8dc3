/*
 * Static Android UI helpers for unit conversion, dialogs, toasts, touch tinting and in-place
 * notice views. Two weak static references track state across calls. One holds the current loading
 * dialog, so showLoadingDialog dismisses the previous dialog first. The other holds a toast that
 * showToast reuses instead of creating a new one. Notice views (loading, no data, error) are added
 * as full-size children of a container after its other children are set to GONE. Each is tagged
 * with the container's hash plus a state, so removeNotice and hideNotice can find it later and
 * restore the hidden children.
 */
package com.lantavan.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavan.common.R;
import com.lantavan.common.view.MenuDialog;

import java.lang.ref.WeakReference;

public class UiUtils {
	/**
	 * Holds the dialog from the last showLoadingDialog call; being weak, it lets the dialog be
	 * collected once nothing else holds it, and dismissLoadingDialog clears it.
	 */
	private static WeakReference<Dialog> dialogRef;
	/**
	 * The toast that showToast reuses for as long as it is still reachable.
	 */
	private static WeakReference<Toast> toastRef;

	/**
	 * Rounds to nearest by adding 0.5 before truncating, using the system scaled density: 14 sp at
	 * 3.0 gives 42.5, truncated to 42.
	 */
	public static int spToPx(float sp) {
		float density = Resources.getSystem().getDisplayMetrics().scaledDensity;
		return (int) (sp * density + 0.5f);
	}

	/**
	 * Uses the system display metrics, not the activity's: 10 dp at density 2.75 gives 27.5 + 0.5,
	 * truncated to 28 px.
	 */
	public static int dpToPx(int dp) {
		float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 100 px at density 3 gives 33.33 + 0.5, truncated to 33 dp.
	 */
	public static int pxToDp(int px) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	
	/**
	 * Measures with both dimensions UNSPECIFIED, so the result is the view's unconstrained height;
	 * showDialog compares it with the screen height.
	 */
	public static int measureViewHeight(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}

	public static Dialog showMenuDialog(Activity activity, View v) {
		return showMenuDialog(activity, v, 0, false);
	}
	
	/**
	 * A width, x or y of zero falls back to 120 dp, 5 dp and 48 dp. With TOP|RIGHT gravity, x is
	 * the offset from the right edge and y the offset from the top.
	 */
	public static Dialog showTopRightDialog(Activity activity, View v,int width,int x,int y) {
		Dialog dialog = new Dialog(activity, R.style.FullScreenDialog);
		dialog.setContentView(v);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = (width==0?dpToPx(120):width);
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.x = (x==0?dpToPx(5):x);
		layoutParams.y = (y==0?dpToPx(48):y);
		layoutParams.verticalMargin = 0.0f;
		layoutParams.horizontalMargin = 0.0f;
		layoutParams.dimAmount = 0.15f;
		window.setAttributes(layoutParams);
		window.setWindowAnimations(R.style.topright_dialog);
		window.setGravity(Gravity.TOP|Gravity.RIGHT);
		dialog.show();
		return dialog;
	}

	/**
	 * isKeyPad picks the theme. The window spans the screen width and sits at the bottom; a height
	 * of 0 leaves the window's existing height attribute untouched.
	 */
	public static Dialog showMenuDialog(Activity activity, View v, int height, boolean isKeyPad) {
		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int theme = isKeyPad ? R.style.menuDialog_keypad : R.style.menuDialog;
		Dialog dialog = new MenuDialog(activity, theme);
		dialog.setContentView(v, vlp);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = DeviceUtil.getScreenWidth();
		if (height != 0) {
			layoutParams.height = height;
		}
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.verticalMargin = 0.0f;
		layoutParams.horizontalMargin = 0.0f;
		window.setAttributes(layoutParams);
		window.setGravity(Gravity.BOTTOM);
		dialog.show();
		return dialog;
	}

	public static Dialog showLoadingDialog(Activity activity) {
		return showLoadingDialog(activity, null);
	}

	public static Dialog showDialog(Context context, View v) {
		return showDialog(context, v, 0);
	}

	/**
	 * A dialogWidth of 0 means four fifths of the screen width, so 1080 px gives 864. Back cancels
	 * the dialog but touching outside does not. It is shown only when the context is an Activity
	 * that is not finishing; otherwise it is returned unshown.
	 */
	public static Dialog showDialog(Context context, View v, int dialogWidth) {
		Dialog dialog = new Dialog(context, R.style.FullScreenDialog);
		int width = (dialogWidth == 0 ? DeviceUtil.getScreenWidth() * 4 / 5 : dialogWidth);
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		int viewHeight = measureViewHeight(v);
		// The height is capped at four fifths only when the view is taller than the whole screen:
		// 2000 px on a 1920 px screen gives 1536.
		if (viewHeight > DeviceUtil.getScreenHeight()) {
			height = DeviceUtil.getScreenHeight() * 4 / 5;
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
		// The same params are set on the view and also passed to setContentView.
		v.setLayoutParams(lp);
		dialog.setContentView(v, lp);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Returns null for a null or finishing activity. Any earlier loading dialog is dismissed
	 * first, so dialogRef tracks at most one, which dismissLoadingDialog closes. The width is half
	 * the screen, and an empty or null hint shows the default loading text.
	 */
	public static Dialog showLoadingDialog(Activity activity, String hint) {
		if (activity == null || activity.isFinishing())
			return null;
		dismissLoadingDialog(activity);
		Dialog dialog = new Dialog(activity, R.style.FullScreenDialog);
		dialogRef = new WeakReference<Dialog>(dialog);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_loading, null);
		int width = DeviceUtil.getScreenWidth() / 2;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView tv = (TextView) view.findViewById(R.id.txtv_loading_text);
		if (TextUtils.isEmpty(hint)) {
			tv.setText(R.string.loading);
		} else {
			tv.setText(hint);
		}
		dialog.setContentView(view, lp);
		dialog.show();
		return dialog;
	}

	/**
	 * Passes no title and no cancel text, so the seven-argument form uses the default labels and
	 * shows both buttons; cancel just dismisses the dialog.
	 */
	public static Dialog showConfirmDialog(Context context, String message, View.OnClickListener okOnClickListener) {
		return showConfirmDialog(context, null,  message, null, okOnClickListener, null, null);
	}
	
	public static Dialog showConfirmDialog(Context context,String title,String message,View.OnClickListener okOnClickListener){
		return showConfirmDialog(context, title,  message, null, okOnClickListener, null, null);
	}

	/**
	 * Single-button variant: the left button is hidden and only the right one gets touch feedback.
	 * An empty title or okText falls back to the notice and OK strings.
	 */
	public static Dialog showConfirmDialog(Context context,String title,String message,String okText,View.OnClickListener okOnClickListener){
		View v = LayoutInflater.from(context).inflate(R.layout.layout_confirm, null);
		final Dialog dialog = showDialog(context, v);
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_confirm_title);
		TextView tvContent = (TextView) v.findViewById(R.id.tv_confirm_msg);
		Button leftButton = (Button) v.findViewById(R.id.btn_confirm_left);
		Button rightButton = (Button) v.findViewById(R.id.btn_confirm_right);
		tvTitle.setText(TextUtils.isEmpty(title)?context.getString(R.string.notice):title);
		tvContent.setText(message);
		setTouchFeedback(rightButton);
		leftButton.setVisibility(View.GONE);
		rightButton.setText(TextUtils.isEmpty(okText)?context.getString(R.string.ok):okText);
		// The dialog is dismissed before the listener runs, so the listener may open another
		// dialog; with a null listener the click only closes it.
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okOnClickListener != null)
					okOnClickListener.onClick(v);
			}
		});
		return dialog;
	}

	/**
	 * Two buttons, left for cancel and right for OK. Each one dismisses the dialog first, then
	 * calls its listener if that listener is non-null; empty texts fall back to the cancel and OK
	 * strings.
	 */
	public static Dialog showConfirmDialog(Context context,String title, String message, String okText, View.OnClickListener okOnClickListener,
											String cancelText, View.OnClickListener cancelOnClickListener){
		View v = LayoutInflater.from(context).inflate(R.layout.layout_confirm, null);
		final Dialog dialog = showDialog(context, v);
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_confirm_title);
		TextView tvContent = (TextView) v.findViewById(R.id.tv_confirm_msg);
		Button leftButton = (Button) v.findViewById(R.id.btn_confirm_left);
		Button rightButton = (Button) v.findViewById(R.id.btn_confirm_right);
		tvTitle.setText(TextUtils.isEmpty(title)?context.getString(R.string.notice):title);
		tvContent.setText(message);
		leftButton.setText(TextUtils.isEmpty(cancelText)?context.getString(R.string.cancel):cancelText);
		rightButton.setText(TextUtils.isEmpty(okText)?context.getString(R.string.ok):okText);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelOnClickListener != null)
					cancelOnClickListener.onClick(v);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okOnClickListener != null)
					okOnClickListener.onClick(v);
			}
		});
		return dialog;
	}

	/**
	 * Passes fixed title and button literals in place of the string resources used when those
	 * arguments are empty.
	 */
	public static Dialog showConfirmDialog2(Context context, String message, View.OnClickListener okOnClickListener) {
		return showConfirmDialog(context, "提示",  message, "确定", okOnClickListener);
	}
	
	/**
	 * 触摸反馈
	 * 
	 * @param colorId
	 *            要设置的颜色
	 * @return OnTouchListener
	 */
	public static View.OnTouchListener createTouchFeedback(final int colorId, final Context context) {
		// The listener returns false on every event, so normal click handling still runs. It tints
		// on DOWN and clears on UP, CANCEL, OUTSIDE or SCROLL. A view that is not clickable only
		// has its tint cleared.
		return new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!v.isClickable()) {
					applyFeedback(v, false);
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					applyFeedback(v, true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_SCROLL:
					applyFeedback(v, false);
					break;
				default:
					break;
				}
				return false;
			}

			// Tints one drawable, chosen in this order: an ImageView's image, else a TextView's
			// first non-null compound drawable (left, top, right, bottom), else the background. A
			// view with none is left alone. MULTIPLY darkens the drawable by the color from
			// colorId.
			private void applyFeedback(View v, boolean isDown) {
				Drawable drawable = null;
				if (v instanceof ImageView) {
					drawable = ((ImageView) v).getDrawable();
				} else if (v instanceof TextView) {
					TextView tv = (TextView) v;
					Drawable[] drawableArr = tv.getCompoundDrawables();
					for (int i = 0; i < drawableArr.length; i++) {
						if (drawableArr[i] != null) {
							drawable = drawableArr[i];
							break;
						}
					}
				}
				if (drawable == null) {
					drawable = v.getBackground();
				}
				if (drawable == null) {
					return;
				}
				if (isDown) {
					drawable.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
				} else {
					drawable.clearColorFilter();
				}
				// Redraws the view so the added or cleared filter appears at once.
				v.invalidate();
			}
		};
	}

	/**
	 * 设置view的点击背景颜色变化
	 * 
	 * @param view
	 */
	public static void setTouchFeedback(View view) {
		if (view == null) {
			return;
		}
		// Uses the bc4 color and the view's own context for the lookup; this replaces any touch
		// listener the view already had.
		view.setOnTouchListener(createTouchFeedback(R.color.bc4, view.getContext()));
	}

	/**
	 * With an empty hint, the state picks the text: no data, load error, or, for any other state
	 * including loading, the loading text. The drawable is set on the image view as given.
	 */
	private static View createNoticeView(ViewGroup container, Drawable drawable, String hint, int state) {
		Context context = container.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.layout_notice, null);
		TextView tv = (TextView) v.findViewById(R.id.text_notice_tip);
		tv.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		tv.setGravity(Gravity.CENTER);
		ImageView iv = (ImageView) v.findViewById(R.id.img_notice);
		if (TextUtils.isEmpty(hint)) {
			if (state == 16777201) {
				tv.setText(R.string.notice_no_data);
			} else if (state == 16777202) {
				tv.setText(R.string.notice_load_error);
			} else {
				tv.setText(R.string.loading);
			}
		} else {
			tv.setText(hint);
		}
		iv.setImageDrawable(drawable);
		return v;
	}

	/**
	 * Hides only when the input method is active and some view has focus, since the window token
	 * comes from that focused view.
	 */
	public static void hideSoftInput(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	public static void showToast(Context context, int textId) {
		showToast(context, context.getString(textId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Empty or null text is ignored. A toast from an earlier call that is still reachable is
	 * updated and shown again, so quick successive calls replace the text instead of queuing. The
	 * context is used only when a new toast has to be made.
	 */
	private static void showToast(Context context, String text, int duration) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		Toast toast = null;
		if (toastRef != null && toastRef.get() != null) {
			toast = toastRef.get();
			toast.setText(text);
			toast.setDuration(duration);
		} else {
			toast = Toast.makeText(context, text, duration);
			toastRef = new WeakReference<Toast>(toast);
		}
		toast.show();
	}

	/**
	 * The empty hint makes createNoticeView use the loading text.
	 */
	public static void showLoading(ViewGroup container) {
		showLoading(container, "");
	}

	/**
	 * Removes all three kinds of notice and hides the remaining children. It then adds contentView
	 * tagged with the loading state, so a later hideNotice or showContentView removes it too.
	 */
	public static void showContentView(ViewGroup container, View contentView) {
		removeNotice(container, 16777200);
		removeNotice(container, 16777201);
		removeNotice(container, 16777202);
		hideChildren(container);
		addNoticeView(container, contentView, 16777200, null);
	}

	// Notice views are tagged with container.hashCode() plus a state:
	// 16777200 loading, 16777201 no data, 16777202 load error.
	private static void addNoticeView(ViewGroup container, View v, int state, View.OnClickListener onClickListener) {
		hideNotice(container);
		hideChildren(container);
		// Tag example: a container hash of 100 with the no-data state gives 16777301. The sum is
		// boxed to an Integer and matched by equals in findViewWithTag; int overflow just wraps.
		v.setTag((container.hashCode() + state));
		container.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// With no listener, a touch listener that returns true consumes every touch, so touches do
		// not reach the container.
		if (onClickListener != null) {
			v.setOnClickListener(onClickListener);
		} else {
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	/**
	 * hideNotice first removes any earlier notice and re-shows the children, then hideChildren
	 * hides them again before the new notice is added.
	 */
	public static void showNoDataView(ViewGroup container, View view, View.OnClickListener clickListener) {
		if (container == null) {
			return;
		}
		hideNotice(container);
		hideChildren(container);
		addNoticeView(container, view, 16777201, clickListener);
	}

	/**
	 * Same flow as showNoDataView, but the view is tagged with the error state.
	 */
	public static void showErrorView(ViewGroup container, View view, View.OnClickListener clickListener) {
		if (container == null) {
			return;
		}
		hideNotice(container);
		hideChildren(container);
		addNoticeView(container, view, 16777202, clickListener);
	}

	/**
	 * The animation is started before the view is attached; showContentView then replaces any
	 * existing notice with this one.
	 */
	public static void showLoading(ViewGroup container, String hint) {
		if (container == null) {
			return;
		}
		AnimationDrawable loadAni = (AnimationDrawable) container.getResources().getDrawable(R.drawable.ic_page_load_anim);
		View view = createNoticeView(container, loadAni, hint, 16777200);
		loadAni.start();
		showContentView(container, view);
	}

	/**
	 * A drawableId of 0 selects the default no-data image.
	 */
	public static void showNoData(ViewGroup container, String hint, int drawableId, View.OnClickListener clickListener) {
		if (container == null) {
			return;
		}
		if (drawableId == 0) {
			drawableId =  R.mipmap.ic_no_data;
		}
		View view = createNoticeView(container, container.getResources().getDrawable(drawableId), hint, 16777201);
		showNoDataView(container, view, clickListener);
	}

	public static void showNoData(ViewGroup container, String hint, View.OnClickListener clickListener) {
		showNoData(container, hint, 0, clickListener);
	}

	/**
	 * A drawableId of 0 selects the network-failed image.
	 */
	public static void showErrorView(ViewGroup container, String hint, int drawableId, View.OnClickListener clickListener) {
		if (drawableId == 0) {
			drawableId =  R.mipmap.ic_network_failed;
		}
		View view = createNoticeView(container, container.getResources().getDrawable(drawableId), hint, 16777202);
		showErrorView(container, view, clickListener);
	}

	public static void showErrorView(ViewGroup container, String hint, View.OnClickListener clickListener) {
		showErrorView(container, hint, 0, clickListener);
	}

	/**
	 * Finds the tagged view with the same hash-plus-state sum as addNoticeView, detaches it and
	 * clears its tag so that view no longer matches. Returns whether a view was found.
	 */
	private static boolean removeNotice(ViewGroup container, int tag) {
		View view = container.findViewWithTag((container.hashCode() + tag));
		if (view != null) {
			container.removeView(view);
			view.setTag(null);
			return true;
		}
		return false;
	}

	public static void hideNotice(ViewGroup container) {
		if (container == null) {
			return;
		}
		boolean isRemove = false;
		// The non-short-circuit |= runs all three removals even after one succeeds.
		isRemove |= removeNotice(container, 16777200);
		isRemove |= removeNotice(container, 16777201);
		isRemove |= removeNotice(container, 16777202);
		// Children are shown again only if a notice was actually removed.
		if (isRemove) {
			showChildren(container);
		}
	}

	/**
	 * Dismisses whatever dialog showLoadingDialog stored last. The activity argument is only
	 * null-checked and need not be the one that showed the dialog.
	 */
	public static void dismissLoadingDialog(Activity activity) {
		if (activity == null) {
			return;
		}
		// A null activity returns early and leaves dialogRef as it is. Otherwise, also while the
		// activity is finishing, any dismiss exception is ignored and the reference is always cleared.
		if (dialogRef != null && dialogRef.get() != null) {
			try {
				dialogRef.get().dismiss();
			} catch (Exception exception) {
			} finally {
				dialogRef.clear();
				dialogRef = null;
			}
		}
	}

	/**
	 * Sets every direct child to GONE, including any notice view present; earlier visibilities are
	 * not saved.
	 */
	public static void hideChildren(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes every direct child VISIBLE, so a child that was GONE before a notice was shown also
	 * becomes visible.
	 */
	public static void showChildren(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
