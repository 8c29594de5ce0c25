/*
 * A single shared handler that turns smiley codes in a SpannableString into emoticon pictures. On
 * first use it maps each code in EMOTICONS to its drawable id and builds one regex that alternates
 * all codes, quoted and longest first. parseEmoticons then scans the text with that regex and
 * covers each match with an ImageSpan of the mapped drawable, changing the text it is given in
 * place.
 */
package com.norverex.android.gui.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.norverex.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces smiley codes in message text with the emoticon pictures.
 */
public class EmoticonHandler {

	/**
	 * Created on the first getInstance call and kept; later calls ignore their Resources argument
	 * and use the first caller's.
	 */
	private static EmoticonHandler sInstance = null;

	/** Pairs of smiley code and the drawable shown for it. */
	private static final Object[][] EMOTICONS = {
		{ "O:-)", R.drawable.emoticon_angel }, { "O:)", R.drawable.emoticon_angel }, { "(A)", R.drawable.emoticon_angel },
		{ "X-(", R.drawable.emoticon_angry }, { ":-@", R.drawable.emoticon_angry }, { ":@", R.drawable.emoticon_angry },
		{ ":o)", R.drawable.emoticon_clown },
		{ "(C)", R.drawable.emoticon_coffee },
		{ "B-)", R.drawable.emoticon_cool }, { "8-)", R.drawable.emoticon_cool }, { "(H)", R.drawable.emoticon_cool },
		{ ":'(", R.drawable.emoticon_crying }, { ":'-(", R.drawable.emoticon_crying },
		{ ">:)", R.drawable.emoticon_devilish }, { ">:-)", R.drawable.emoticon_devilish },
		{ "(B)", R.drawable.emoticon_drink_beer },
		{ ":-[", R.drawable.emoticon_embarrassed }, { ":$", R.drawable.emoticon_embarrassed },
		{ "(||)", R.drawable.emoticon_food },
		{ "(^)", R.drawable.emoticon_food_cake },
		{ "(pi)", R.drawable.emoticon_food_pizza },
		{ "(G)", R.drawable.emoticon_gift },
		{ "8-|", R.drawable.emoticon_glasses },
		{ "<3", R.drawable.emoticon_heart }, { "(L)", R.drawable.emoticon_heart },
		{ "</3", R.drawable.emoticon_heart_broken }, { "(U)", R.drawable.emoticon_heart_broken },
		{ "({)", R.drawable.emoticon_hug_left },
		{ "(})", R.drawable.emoticon_hug_right },
		{ "*-*", R.drawable.emoticon_in_love },
		{ ":-*", R.drawable.emoticon_kiss }, { ":*", R.drawable.emoticon_kiss },
		{ ":-))", R.drawable.emoticon_laughing }, { ":))", R.drawable.emoticon_laughing },
		{ "(D)", R.drawable.emoticon_martini },
		{ "(ninja)", R.drawable.emoticon_ninja },
		{ "(Y)", R.drawable.emoticon_opinion_agree },
		{ "(N)", R.drawable.emoticon_opinion_disagree },
		{ "(no)", R.drawable.emoticon_opinion_no },
		{ "(ok)", R.drawable.emoticon_opinion_okay },
		{ "(pirate)", R.drawable.emoticon_pirate },
		{ ":-|", R.drawable.emoticon_plain }, { ":|", R.drawable.emoticon_plain },
		{ ":-X", R.drawable.emoticon_quiet }, { ":-x", R.drawable.emoticon_quiet },
		{ ":-P", R.drawable.emoticon_raspberry }, { ":P", R.drawable.emoticon_raspberry }, { ":-p", R.drawable.emoticon_raspberry },
		{ "(F)", R.drawable.emoticon_rose },
		{ "(W)", R.drawable.emoticon_rose_wilted },
		{ ":-(", R.drawable.emoticon_sad }, { ":(", R.drawable.emoticon_sad },
		{ ":-!", R.drawable.emoticon_sick },
		{ "I-)", R.drawable.emoticon_sleeping },
		{ ":-)", R.drawable.emoticon_smile }, { ":)", R.drawable.emoticon_smile },
		{ ":-D", R.drawable.emoticon_smile_big }, { ":D", R.drawable.emoticon_smile_big },
		{ ":->", R.drawable.emoticon_smile_grin },
		{ ":-,", R.drawable.emoticon_smirk },
		{ "(*)", R.drawable.emoticon_star },
		{ ":-O", R.drawable.emoticon_surprise }, { ":O", R.drawable.emoticon_surprise },
		{ ":-/", R.drawable.emoticon_uncertain },
		{ ";-)", R.drawable.emoticon_wink }, { ";)", R.drawable.emoticon_wink },
		{ ":-S", R.drawable.emoticon_worried }, { ":S", R.drawable.emoticon_worried },
		{ "|-)", R.drawable.emoticon_yawn },
	};

	private final Resources mResources;
	/**
	 * Keys are the exact code strings, so lookup is case-sensitive: ":-x" and ":-X" are separate
	 * entries. A code listed twice would keep the drawable of its last entry.
	 */
	private final HashMap<String, Integer> mDrawableIds = new HashMap<String, Integer>();
	private final Pattern mPattern;

	private EmoticonHandler(final Resources aResources) {
		mResources = aResources;

		final ArrayList<String> codes = new ArrayList<String>();
		for (Object[] emoticon : EMOTICONS) {
			mDrawableIds.put((String) emoticon[0], (Integer) emoticon[1]);
			codes.add((String) emoticon[0]);
		}
		// Longest codes first, so ":-))" wins over ":-)".
		Collections.sort(codes, new Comparator<String>() {
			@Override
			public int compare(final String a, final String b) {
				// Sorts by descending length. Collections.sort is stable, so codes of equal length
				// keep their table order.
				return b.length() - a.length();
			}
		});
		final StringBuilder regex = new StringBuilder();
		for (String code : codes) {
			if (regex.length() != 0) {
				regex.append('|');
			}
			// Pattern.quote makes characters such as '(', ')', '*', '|' and '^' match literally,
			// so "(||)" is not read as an alternation.
			regex.append(Pattern.quote(code));
		}
		// Alternation takes the first alternative that matches at a position, which is why the
		// order matters. find() resumes after the end of each match, so matches never overlap.
		mPattern = Pattern.compile(regex.toString());
	}

	/**
	 * Synchronized so two threads cannot both build an instance.
	 */
	public static synchronized EmoticonHandler getInstance(final Resources aResources) {
		if (sInstance == null) {
			sInstance = new EmoticonHandler(aResources);
		}
		return sInstance;
	}

	/**
	 * Spans every smiley code in the text with its picture and returns the same text.
	 */
	public CharSequence parseEmoticons(final SpannableString aText) {
		final Matcher matcher = mPattern.matcher(aText);
		while (matcher.find()) {
			final Drawable drawable = mResources.getDrawable(mDrawableIds.get(matcher.group()));
			// ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
			// size; an unbounded drawable has zero-size bounds.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
			// ALIGN_BOTTOM lines the picture up with the bottom of the line.
			aText.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Returns the same object it was given, now carrying the spans; text without codes comes
		// back unchanged.
		return aText;
	}
}
