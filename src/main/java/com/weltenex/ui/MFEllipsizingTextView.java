/*
 * Each layout rebuilds the shown text from fullText. When fullText needs more than maxLines lines
 * at the current width, it is cut at the end of the last allowed line and trailing whitespace is
 * removed. Words are then dropped until the text plus the ellipsis fits. The result is set only
 * when it differs from what is already shown.
 */
package com.weltenex.ui;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * MFTextView that cuts text longer than its maxLines after the last word that fits and ends it
 * with an ellipsis. The full text is kept, so a wider view shows more of it again.
 */
public class MFEllipsizingTextView extends MFTextView {
	private static final String ELLIPSIS = "\u2026";

	private CharSequence fullText;
	/**
	 * True while ellipsize sets its own text, so setText keeps fullText instead of replacing it
	 * with the cut version.
	 */
	private boolean settingEllipsizedText = false;

	public MFEllipsizingTextView(Context context) {
		super(context);
	}

	public MFEllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MFEllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!settingEllipsizedText) {
			fullText = text;
		}
		super.setText(text, type);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		ellipsize();
	}

	private void ellipsize() {
		int maxLines = getMaxLines();
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// With no line limit, no text or no width yet, the shown text is left as it is.
		if (fullText == null || maxLines <= 0 || maxLines == Integer.MAX_VALUE || width <= 0) {
			return;
		}

		CharSequence shown = fullText;
		if (createLayout(fullText, width).getLineCount() > maxLines) {
			int end = createLayout(fullText, width).getLineEnd(maxLines - 1);
			CharSequence cut = trimEnd(fullText.subSequence(0, end));
			// Shorten word by word until the text with the ellipsis fits.
			while (cut.length() > 0 && createLayout(withEllipsis(cut), width).getLineCount() > maxLines) {
				int lastSpace = TextUtils.lastIndexOf(cut, ' ');
				// For "one two three" the space at index 7 gives "one two". A cut with no space
				// after index 0, such as "abcdef", loses one character per round instead.
				cut = trimEnd(cut.subSequence(0, lastSpace > 0 ? lastSpace : cut.length() - 1));
			}
			shown = withEllipsis(cut);
		}

		if (!TextUtils.equals(shown, getText())) {
			settingEllipsizedText = true;
			try {
				setText(shown);
			} finally {
				settingEllipsizedText = false;
			}
		}
	}

	private static CharSequence withEllipsis(CharSequence text) {
		return new SpannableStringBuilder(text).append(ELLIPSIS);
	}

	private static CharSequence trimEnd(CharSequence text) {
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.subSequence(0, end);
	}

	private Layout createLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(),
				getLineSpacingExtra(), false);
	}
}
