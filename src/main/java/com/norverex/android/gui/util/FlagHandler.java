/*
 * Turns a two-letter country code into a flag Drawable cut from one wide strip image, treating the
 * strip as equal-width slots laid side by side. A static table, filled once when the class loads,
 * pairs each code with the slot index of its flag. getCountryBitmap uppercases the code, scans
 * that table, decodes the strip resource, crops out the matching slot and sets the drawable's
 * bounds for the screen density. Nothing changes the table after class loading, and a code with no
 * entry yields null rather than an exception.
 */
package com.norverex.android.gui.util;

import java.util.Locale;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norverex.android.R;

/**
 * Holds only static members; callers use the table and the lookup without creating an instance.
 */
public class FlagHandler {
	
	/**
	 * Number of equal-width slots the strip is divided into, not the number of table entries; the
	 * slot indices in the table run from 0 to 240, so this must stay one past the highest index or
	 * the crop width will be wrong.
	 */
	public final static int NUM_COUNTRIES = 241;
	// Some codes share a flag, so there are more entries than flags in the strip
	public final static CountryBitmap[] COUNTRIES = new CountryBitmap[246];
	
	static {
		// Each entry's second argument is the flag's slot in the strip, counted from the left
		// edge. Entry order in the array does not matter to the lookup, which scans every entry,
		// but each code must appear only once because the first match wins.
		COUNTRIES[0] = new CountryBitmap("AD", 0);
		COUNTRIES[1] = new CountryBitmap("AE", 1);
		COUNTRIES[2] = new CountryBitmap("AF", 2);
		COUNTRIES[3] = new CountryBitmap("AG", 3);
		COUNTRIES[4] = new CountryBitmap("AI", 4);
		COUNTRIES[5] = new CountryBitmap("AL", 5);
		COUNTRIES[6] = new CountryBitmap("AM", 6);
		COUNTRIES[7] = new CountryBitmap("AN", 7);
		COUNTRIES[8] = new CountryBitmap("AO", 8);
		COUNTRIES[9] = new CountryBitmap("AQ", 9);
		COUNTRIES[10] = new CountryBitmap("AR", 10);
		COUNTRIES[11] = new CountryBitmap("AS", 11);
		COUNTRIES[12] = new CountryBitmap("AT", 12);
		COUNTRIES[13] = new CountryBitmap("AU", 13);
		COUNTRIES[14] = new CountryBitmap("AW", 14);
		COUNTRIES[15] = new CountryBitmap("AX", 15);
		COUNTRIES[16] = new CountryBitmap("AZ", 16);
		COUNTRIES[17] = new CountryBitmap("BA", 17);
		COUNTRIES[18] = new CountryBitmap("BB", 18);
		COUNTRIES[19] = new CountryBitmap("BD", 19);
		COUNTRIES[20] = new CountryBitmap("BE", 20);
		COUNTRIES[21] = new CountryBitmap("BF", 21);
		COUNTRIES[22] = new CountryBitmap("BG", 22);
		COUNTRIES[23] = new CountryBitmap("BH", 23);
		COUNTRIES[24] = new CountryBitmap("BI", 24);
		COUNTRIES[25] = new CountryBitmap("BJ", 25);
		// Shares slot 72 with the entry for "FR", so both codes crop the same flag; this reuse is
		// why the array holds more entries than NUM_COUNTRIES.
		COUNTRIES[26] = new CountryBitmap("BL", 72);
		COUNTRIES[27] = new CountryBitmap("BM", 26);
		COUNTRIES[28] = new CountryBitmap("BN", 27);
		COUNTRIES[29] = new CountryBitmap("BO", 28);
		COUNTRIES[30] = new CountryBitmap("BR", 29);
		COUNTRIES[31] = new CountryBitmap("BS", 30);
		COUNTRIES[32] = new CountryBitmap("BT", 31);
		COUNTRIES[33] = new CountryBitmap("BV", 32);
		COUNTRIES[34] = new CountryBitmap("BW", 33);
		COUNTRIES[35] = new CountryBitmap("BY", 34);
		COUNTRIES[36] = new CountryBitmap("BZ", 35);
		COUNTRIES[37] = new CountryBitmap("CA", 36);
		COUNTRIES[38] = new CountryBitmap("CC", 37);
		COUNTRIES[39] = new CountryBitmap("CD", 38);
		COUNTRIES[40] = new CountryBitmap("CF", 39);
		COUNTRIES[41] = new CountryBitmap("CG", 40);
		COUNTRIES[42] = new CountryBitmap("CH", 41);
		COUNTRIES[43] = new CountryBitmap("CI", 42);
		COUNTRIES[44] = new CountryBitmap("CK", 43);
		COUNTRIES[45] = new CountryBitmap("CL", 44);
		COUNTRIES[46] = new CountryBitmap("CM", 45);
		COUNTRIES[47] = new CountryBitmap("CN", 46);
		COUNTRIES[48] = new CountryBitmap("CO", 47);
		COUNTRIES[49] = new CountryBitmap("CR", 48);
		COUNTRIES[50] = new CountryBitmap("CU", 49);
		COUNTRIES[51] = new CountryBitmap("CV", 50);
		COUNTRIES[52] = new CountryBitmap("CX", 51);
		COUNTRIES[53] = new CountryBitmap("CY", 52);
		COUNTRIES[54] = new CountryBitmap("CZ", 53);
		COUNTRIES[55] = new CountryBitmap("DE", 54);
		COUNTRIES[56] = new CountryBitmap("DJ", 55);
		COUNTRIES[57] = new CountryBitmap("DK", 56);
		COUNTRIES[58] = new CountryBitmap("DM", 57);
		COUNTRIES[59] = new CountryBitmap("DO", 58);
		COUNTRIES[60] = new CountryBitmap("DZ", 59);
		COUNTRIES[61] = new CountryBitmap("EC", 60);
		COUNTRIES[62] = new CountryBitmap("EE", 61);
		COUNTRIES[63] = new CountryBitmap("EG", 62);
		COUNTRIES[64] = new CountryBitmap("EH", 63);
		COUNTRIES[65] = new CountryBitmap("ER", 64);
		COUNTRIES[66] = new CountryBitmap("ES", 65);
		COUNTRIES[67] = new CountryBitmap("ET", 66);
		COUNTRIES[68] = new CountryBitmap("FI", 67);
		COUNTRIES[69] = new CountryBitmap("FJ", 68);
		COUNTRIES[70] = new CountryBitmap("FK", 69);
		COUNTRIES[71] = new CountryBitmap("FM", 70);
		COUNTRIES[72] = new CountryBitmap("FO", 71);
		COUNTRIES[73] = new CountryBitmap("FR", 72);
		COUNTRIES[74] = new CountryBitmap("GA", 73);
		COUNTRIES[75] = new CountryBitmap("GB", 74);
		COUNTRIES[76] = new CountryBitmap("GD", 75);
		COUNTRIES[77] = new CountryBitmap("GE", 76);
		// Reuses slot 74, the same slot as "GB", and so do "IM" and "JE" below.
		COUNTRIES[78] = new CountryBitmap("GG", 74);
		COUNTRIES[79] = new CountryBitmap("GF", 77);
		COUNTRIES[80] = new CountryBitmap("GH", 78);
		COUNTRIES[81] = new CountryBitmap("GI", 79);
		COUNTRIES[82] = new CountryBitmap("GL", 80);
		COUNTRIES[83] = new CountryBitmap("GM", 81);
		COUNTRIES[84] = new CountryBitmap("GN", 82);
		COUNTRIES[85] = new CountryBitmap("GP", 83);
		COUNTRIES[86] = new CountryBitmap("GQ", 84);
		COUNTRIES[87] = new CountryBitmap("GR", 85);
		COUNTRIES[88] = new CountryBitmap("GS", 86);
		COUNTRIES[89] = new CountryBitmap("GT", 87);
		COUNTRIES[90] = new CountryBitmap("GU", 88);
		COUNTRIES[91] = new CountryBitmap("GW", 89);
		COUNTRIES[92] = new CountryBitmap("GY", 90);
		COUNTRIES[93] = new CountryBitmap("HK", 91);
		COUNTRIES[94] = new CountryBitmap("HM", 92);
		COUNTRIES[95] = new CountryBitmap("HN", 93);
		COUNTRIES[96] = new CountryBitmap("HR", 94);
		COUNTRIES[97] = new CountryBitmap("HT", 95);
		COUNTRIES[98] = new CountryBitmap("HU", 96);
		COUNTRIES[99] = new CountryBitmap("ID", 97);
		COUNTRIES[100] = new CountryBitmap("IE", 98);
		COUNTRIES[101] = new CountryBitmap("IL", 99);
		// Same slot 74 as "GB" and "GG".
		COUNTRIES[102] = new CountryBitmap("IM", 74);
		COUNTRIES[103] = new CountryBitmap("IN", 100);
		COUNTRIES[104] = new CountryBitmap("IO", 101);
		COUNTRIES[105] = new CountryBitmap("IQ", 102);
		COUNTRIES[106] = new CountryBitmap("IR", 103);
		COUNTRIES[107] = new CountryBitmap("IS", 104);
		COUNTRIES[108] = new CountryBitmap("IT", 105);
		// Same slot 74 as "GB", "GG" and "IM".
		COUNTRIES[109] = new CountryBitmap("JE", 74);
		COUNTRIES[110] = new CountryBitmap("JM", 106);
		COUNTRIES[111] = new CountryBitmap("JO", 107);
		COUNTRIES[112] = new CountryBitmap("JP", 108);
		COUNTRIES[113] = new CountryBitmap("KE", 109);
		COUNTRIES[114] = new CountryBitmap("KG", 110);
		COUNTRIES[115] = new CountryBitmap("KH", 111);
		COUNTRIES[116] = new CountryBitmap("KI", 112);
		COUNTRIES[117] = new CountryBitmap("KM", 113);
		COUNTRIES[118] = new CountryBitmap("KN", 114);
		COUNTRIES[119] = new CountryBitmap("KP", 115);
		COUNTRIES[120] = new CountryBitmap("KR", 116);
		COUNTRIES[121] = new CountryBitmap("KW", 117);
		COUNTRIES[122] = new CountryBitmap("KY", 118);
		COUNTRIES[123] = new CountryBitmap("KZ", 119);
		COUNTRIES[124] = new CountryBitmap("LA", 120);
		COUNTRIES[125] = new CountryBitmap("LB", 121);
		COUNTRIES[126] = new CountryBitmap("LC", 122);
		COUNTRIES[127] = new CountryBitmap("LI", 123);
		COUNTRIES[128] = new CountryBitmap("LK", 124);
		COUNTRIES[129] = new CountryBitmap("LR", 125);
		COUNTRIES[130] = new CountryBitmap("LS", 126);
		COUNTRIES[131] = new CountryBitmap("LT", 127);
		COUNTRIES[132] = new CountryBitmap("LU", 128);
		COUNTRIES[133] = new CountryBitmap("LV", 129);
		COUNTRIES[134] = new CountryBitmap("LY", 130);
		COUNTRIES[135] = new CountryBitmap("MA", 131);
		COUNTRIES[136] = new CountryBitmap("MC", 132);
		COUNTRIES[137] = new CountryBitmap("MD", 133);
		COUNTRIES[138] = new CountryBitmap("ME", 134);
		// Shares slot 159 with "NL" further down; with the three extra users of slot 74 and the
		// extra user of slot 72, this makes five shared entries, which is why the table has 246
		// entries for 241 slots.
		COUNTRIES[139] = new CountryBitmap("MF", 159);
		COUNTRIES[140] = new CountryBitmap("MG", 135);
		COUNTRIES[141] = new CountryBitmap("MH", 136);
		COUNTRIES[142] = new CountryBitmap("MK", 137);
		COUNTRIES[143] = new CountryBitmap("ML", 138);
		COUNTRIES[144] = new CountryBitmap("MM", 139);
		COUNTRIES[145] = new CountryBitmap("MN", 140);
		COUNTRIES[146] = new CountryBitmap("MO", 141);
		COUNTRIES[147] = new CountryBitmap("MP", 142);
		COUNTRIES[148] = new CountryBitmap("MQ", 143);
		COUNTRIES[149] = new CountryBitmap("MR", 144);
		COUNTRIES[150] = new CountryBitmap("MS", 145);
		COUNTRIES[151] = new CountryBitmap("MT", 146);
		COUNTRIES[152] = new CountryBitmap("MU", 147);
		COUNTRIES[153] = new CountryBitmap("MV", 148);
		COUNTRIES[154] = new CountryBitmap("MW", 149);
		COUNTRIES[155] = new CountryBitmap("MX", 150);
		COUNTRIES[156] = new CountryBitmap("MY", 151);
		COUNTRIES[157] = new CountryBitmap("MZ", 152);
		COUNTRIES[158] = new CountryBitmap("NA", 153);
		COUNTRIES[159] = new CountryBitmap("NC", 154);
		COUNTRIES[160] = new CountryBitmap("NE", 155);
		COUNTRIES[161] = new CountryBitmap("NF", 156);
		COUNTRIES[162] = new CountryBitmap("NG", 157);
		COUNTRIES[163] = new CountryBitmap("NI", 158);
		COUNTRIES[164] = new CountryBitmap("NL", 159);
		COUNTRIES[165] = new CountryBitmap("NO", 160);
		COUNTRIES[166] = new CountryBitmap("NP", 161);
		COUNTRIES[167] = new CountryBitmap("NR", 162);
		COUNTRIES[168] = new CountryBitmap("NU", 163);
		COUNTRIES[169] = new CountryBitmap("NZ", 164);
		COUNTRIES[170] = new CountryBitmap("OM", 165);
		COUNTRIES[171] = new CountryBitmap("PA", 166);
		COUNTRIES[172] = new CountryBitmap("PE", 167);
		COUNTRIES[173] = new CountryBitmap("PF", 168);
		COUNTRIES[174] = new CountryBitmap("PG", 169);
		COUNTRIES[175] = new CountryBitmap("PH", 170);
		COUNTRIES[176] = new CountryBitmap("PK", 171);
		COUNTRIES[177] = new CountryBitmap("PL", 172);
		COUNTRIES[178] = new CountryBitmap("PM", 173);
		COUNTRIES[179] = new CountryBitmap("PN", 174);
		COUNTRIES[180] = new CountryBitmap("PR", 175);
		COUNTRIES[181] = new CountryBitmap("PS", 176);
		COUNTRIES[182] = new CountryBitmap("PT", 177);
		COUNTRIES[183] = new CountryBitmap("PW", 178);
		COUNTRIES[184] = new CountryBitmap("PY", 179);
		COUNTRIES[185] = new CountryBitmap("QA", 180);
		COUNTRIES[186] = new CountryBitmap("RE", 181);
		COUNTRIES[187] = new CountryBitmap("RO", 182);
		COUNTRIES[188] = new CountryBitmap("RS", 183);
		COUNTRIES[189] = new CountryBitmap("RU", 184);
		COUNTRIES[190] = new CountryBitmap("RW", 185);
		COUNTRIES[191] = new CountryBitmap("SA", 186);
		COUNTRIES[192] = new CountryBitmap("SB", 187);
		COUNTRIES[193] = new CountryBitmap("SC", 188);
		COUNTRIES[194] = new CountryBitmap("SD", 189);
		COUNTRIES[195] = new CountryBitmap("SE", 190);
		COUNTRIES[196] = new CountryBitmap("SG", 191);
		COUNTRIES[197] = new CountryBitmap("SH", 192);
		COUNTRIES[198] = new CountryBitmap("SI", 193);
		COUNTRIES[199] = new CountryBitmap("SJ", 194);
		COUNTRIES[200] = new CountryBitmap("SK", 195);
		COUNTRIES[201] = new CountryBitmap("SL", 196);
		COUNTRIES[202] = new CountryBitmap("SM", 197);
		COUNTRIES[203] = new CountryBitmap("SN", 198);
		COUNTRIES[204] = new CountryBitmap("SO", 199);
		COUNTRIES[205] = new CountryBitmap("SR", 200);
		COUNTRIES[206] = new CountryBitmap("ST", 201);
		COUNTRIES[207] = new CountryBitmap("SV", 202);
		COUNTRIES[208] = new CountryBitmap("SY", 203);
		COUNTRIES[209] = new CountryBitmap("SZ", 204);
		COUNTRIES[210] = new CountryBitmap("TC", 205);
		COUNTRIES[211] = new CountryBitmap("TD", 206);
		COUNTRIES[212] = new CountryBitmap("TF", 207);
		COUNTRIES[213] = new CountryBitmap("TG", 208);
		COUNTRIES[214] = new CountryBitmap("TH", 209);
		COUNTRIES[215] = new CountryBitmap("TJ", 210);
		COUNTRIES[216] = new CountryBitmap("TK", 211);
		COUNTRIES[217] = new CountryBitmap("TL", 212);
		COUNTRIES[218] = new CountryBitmap("TM", 213);
		COUNTRIES[219] = new CountryBitmap("TN", 214);
		COUNTRIES[220] = new CountryBitmap("TO", 215);
		COUNTRIES[221] = new CountryBitmap("TR", 216);
		COUNTRIES[222] = new CountryBitmap("TT", 217);
		COUNTRIES[223] = new CountryBitmap("TV", 218);
		COUNTRIES[224] = new CountryBitmap("TW", 219);
		COUNTRIES[225] = new CountryBitmap("TZ", 220);
		COUNTRIES[226] = new CountryBitmap("UA", 221);
		COUNTRIES[227] = new CountryBitmap("UG", 222);
		COUNTRIES[228] = new CountryBitmap("UM", 223);
		COUNTRIES[229] = new CountryBitmap("US", 224);
		COUNTRIES[230] = new CountryBitmap("UY", 225);
		COUNTRIES[231] = new CountryBitmap("UZ", 226);
		COUNTRIES[232] = new CountryBitmap("VA", 227);
		COUNTRIES[233] = new CountryBitmap("VC", 228);
		COUNTRIES[234] = new CountryBitmap("VE", 229);
		COUNTRIES[235] = new CountryBitmap("VG", 230);
		COUNTRIES[236] = new CountryBitmap("VI", 231);
		COUNTRIES[237] = new CountryBitmap("VN", 232);
		COUNTRIES[238] = new CountryBitmap("VU", 233);
		COUNTRIES[239] = new CountryBitmap("WF", 234);
		COUNTRIES[240] = new CountryBitmap("WS", 235);
		COUNTRIES[241] = new CountryBitmap("YE", 236);
		COUNTRIES[242] = new CountryBitmap("YT", 237);
		COUNTRIES[243] = new CountryBitmap("ZA", 238);
		COUNTRIES[244] = new CountryBitmap("ZM", 239);
		// Last entry and highest slot, 240, which equals NUM_COUNTRIES minus one; a new flag
		// appended to the strip needs a higher slot, a larger array and a larger NUM_COUNTRIES
		// together.
		COUNTRIES[245] = new CountryBitmap("ZW", 240);
	}
	
	/**
	 * A null countryCode throws at the uppercase call, while an empty or unlisted code only finds
	 * no match and returns null. The uppercase uses Locale.US so that the result does not depend
	 * on the device language's case rules, keeping "gb" equal to the table's "GB".
	 */
	public static Drawable getCountryBitmap(String countryCode, Resources resources) {
		// Search our local array of letters and x-positions to get the pixel index of this flag within the flagstrip
		// then use that to crop the flagstrip bitmap and return just this flag as a Drawable.
		
		countryCode = countryCode.toUpperCase(Locale.US);
		// Stays null unless an entry matches, and that null is what unknown codes return.
		Drawable flagDrawable = null;
		
		// The label lets the break after a match leave the loop at once, so at most one strip
		// decode happens per call.
		bitmap_loop:
		for(int i=0; i < COUNTRIES.length; i++) {
			// Compares against the already uppercased code, so the match is exact and
			// case-insensitive only in the sense that input case has been normalised first.
			if(COUNTRIES[i].getCountryCode().equals(countryCode)) {
				// The whole strip is decoded anew on every successful lookup; nothing is cached
				// between calls, so each call pays for the full decode before the crop.
				Bitmap bitmapOrg = BitmapFactory.decodeResource(resources, R.drawable.flagstrip);
				// crop the bitmap to just the country code and convert to a Drawable for listview
				int bitmapWidth = bitmapOrg.getWidth()/NUM_COUNTRIES;
				// The slot width is the strip width divided by NUM_COUNTRIES with integer
				// division, so any leftover pixels at the right edge are never used. For example,
				// a 3856-pixel-wide strip gives slots of 16 pixels, and "FR" at slot 72 starts at
				// 16 × 72 = 1152. The highest slot, 240, ends at 241 × width, which never exceeds
				// the strip width, so the crop stays inside the image.
				int startX = (bitmapWidth * COUNTRIES[i].getX());
				// Takes the full strip height and exactly one slot's width; the null matrix means
				// no scaling or rotation, only the crop.
				Bitmap flag = Bitmap.createBitmap(bitmapOrg, startX, 0, bitmapWidth, bitmapOrg.getHeight(), null, true);
				// Wraps the cropped flag so callers receive a Drawable rather than a raw Bitmap.
				flagDrawable = new BitmapDrawable(flag);
				
				// Display density is read here so the drawn size scales with the screen rather
				// than with the strip's pixel size.
				final float densityMultiplier = resources.getDisplayMetrics().density;
				// Adding 0.5 before the int cast rounds to the nearest pixel instead of
				// truncating. At density 1.5, 16 × 1.5 + 0.5 = 24.5, which becomes 24.
				final int width = (int)(16*densityMultiplier + 0.5f);
				// The same rounding for height: at density 1.5, 11 × 1.5 + 0.5 = 17.0, which
				// becomes 17.
				final int height = (int)(11*densityMultiplier + 0.5f);
				
				// These bounds decide the size at which the drawable is drawn, independent of the
				// cropped bitmap's own pixel size, so every flag comes out the same size whatever
				// the strip resolution.
				flagDrawable.setBounds(0, 0, width, height);
				
				break bitmap_loop;
			}
		}
		// Either the sized flag from the first matching entry or null when no entry matched.
		return flagDrawable;
	}
	
	
	/**
	 * Immutable-in-practice pair of code and slot index; the fields are only assigned in the
	 * constructor, and the class is private so only this table creates instances.
	 */
	private static class CountryBitmap {
		
		/**
		 * Expected to be uppercase, because the lookup compares it against an uppercased input
		 * with equals.
		 */
		String mCountryCode;
		/**
		 * Slot index in the strip, not a pixel offset; the pixel start is derived later by
		 * multiplying by the slot width.
		 */
		int mXPosition;
		
		/**
		 * Stores both values as given, with no checks on the code's format or on the slot being
		 * below NUM_COUNTRIES.
		 */
		public CountryBitmap(String countryCode, int xPosition) {
			this.mCountryCode = countryCode;
			this.mXPosition = xPosition;
		}
		
		/**
		 * Returns the slot index that the lookup multiplies by the slot width.
		 */
		public int getX() {
			return mXPosition;
		}
		
		/**
		 * Returns the stored code used for the exact equals comparison.
		 */
		public String getCountryCode() {
			return mCountryCode;
		}
		
	}
}
