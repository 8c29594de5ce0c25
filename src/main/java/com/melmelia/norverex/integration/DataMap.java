package com.melmelia.norverex.integration;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.DirectAccessByteArrayOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Ordered key/value pairs, serialised per pair as key bytes, a 0 byte, a two-byte big-endian
 * length, then the value bytes. Keys may repeat. Lookups ignore case and return the first match.
 */
public class DataMap {
	private static final String TAG = "MapData";
	private static final ByteBufferArray zeroLengthByte = new ByteBufferArray(
			new byte[0]);
	/**
	 * Shared buffer. It is only touched inside the static synchronized convertKeyBytes.
	 */
	private static final StringBuffer stringBuff = new StringBuffer(32);

	private int numValues;
	private MapValue[] mapValues;

	public DataMap() {
		mapValues = new MapValue[10];
	}

	public DataMap(ByteBufferArray data) throws OutOfMemoryError {
		mapValues = new MapValue[10];
		parseMapPackets(data);
	}

	/**
	 * Stored as UTF-8, falling back to the platform default encoding.
	 */
	public void add(String key, String val) {
		try {
			add(key, new ByteBufferArray(val.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			add(key, new ByteBufferArray(val.getBytes()));
		}
	}

	public void add(String key, DataMap map) {
		add(key, new ByteBufferArray(map.toByteData()));
	}

	/**
	 * Null values are ignored. The array doubles once the count reaches its length: adding the
	 * 10th value to 10 slots copies 9 entries into 20 slots, so one slot always stays spare.
	 */
	public void add(String key, ByteBufferArray val) {
		if (val == null)
			return;

		try {
			numValues++;

			if (numValues >= mapValues.length) {
				MapValue[] largerValuesArray = new MapValue[mapValues.length * 2];

				System.arraycopy(mapValues, 0, largerValuesArray, 0,
						numValues - 1);

				mapValues = largerValuesArray;
			}

			mapValues[numValues - 1] = new MapValue(key, val);
		} catch (Exception e) {
			Log.e(TAG, "addHeader", e);
		}
	}

	/**
	 * Concatenates onto the last entry only when the keys match ignoring case. It always builds a
	 * new buffer, so the shared zero-length value is never written to.
	 */
	private void appendLastHeader(String key, ByteBufferArray val) {

		try {
			MapValue appendMap = mapValues[numValues - 1];

			if (appendMap.key.equalsIgnoreCase(key)) {
				int newSize = appendMap.val.size() + val.size();
				byte[] newData = new byte[newSize];

				System.arraycopy(appendMap.val.toByteArray() /* original */,
						0 /* copy from the start */, newData, 0,
						appendMap.val.size());

				System.arraycopy(val.toByteArray(), 0,
						newData, appendMap.val.size(), val.size());

				appendMap.val = new ByteBufferArray(newData);

			} else {
				Log.e(TAG, "Header keys don't match!!!");
			}

		} catch (Exception e) {
			Log.e(TAG, "appendHeader", e);
		}
	}

	public int size() {
		return numValues;
	}

	public String getKeyAt(int index) {
		return mapValues[index].key;
	}

	public ByteBufferArray getValueAt(int index) {
		return mapValues[index].val;
	}

	public boolean isEmpty() {
		return numValues == 0;
	}

	/**
	 * The key is lowercased once, and MapValue.matchesKey expects that lowercase form.
	 */
	private ByteBufferArray get(String key) {
		String lowerCaseKey = key.toLowerCase();

		for (int i = 0; i < numValues; i++) {
			if (mapValues[i].matchesKey(lowerCaseKey))
				return mapValues[i].val;
		}

		return null;
	}

	/**
	 * A missing or unparsable value returns def. The int and double variants below behave the same
	 * way.
	 */
	public long getValueLong(String key, long def) {
		String valStr = getValueString(key);
		if (valStr != null)
			try {
				return Long.parseLong(valStr);
			} catch (Exception e) {

			}

		return def;
	}

	public int getValueInt(String key, int def) {
		String valStr = getValueString(key);
		if (valStr != null)
			try {
				return Integer.parseInt(valStr);
			} catch (Exception e) {

			}

		return def;
	}

	public double getValueDouble(String key, double def) {
		String valStr = getValueString(key);
		if (valStr != null)
			try {
				return Double.parseDouble(valStr);
			} catch (Exception e) {

			}

		return def;
	}

	public String getValueString(String key) {
		ByteBufferArray val = get(key);
		if (val == null)
			return null;
		try {
			return val.toString();
		} catch (Exception e) {
			// just in case.
			return new String(val.toByteArray());
		}
	}

	public DataMap getValueDataMapAt(int index) {
		return new DataMap(getValueAt(index));
	}

	/**
	 * If the whole key is absent, a dotted key like "a.b.c" descends through nested map a, then b,
	 * and returns c. The result is null if any step is missing, and each step reparses the nested
	 * bytes.
	 */
	public DataMap getValueDataMap(String key) {
		ByteBufferArray val = get(key);
		if (val == null) {
			// check if it's precomposed key
			int start = 0;
			DataMap params = this;
			while (true) {
				int newstart = key.indexOf('.', start);
				if (newstart == -1 || start >= key.length()) {
					return params.getValueDataMapAux(key.substring(start));
				}
				params = params.getValueDataMapAux(key.substring(start,
						newstart));
				if (params == null) {
					return null;
				}
				start = newstart+1;
			}
		} else {
			return new DataMap(val);
		}
	}

	private DataMap getValueDataMapAux(String key) {
		ByteBufferArray val = get(key);
		if (val == null)
			return null;
		return new DataMap(val);
	}

	/**
	 * Keys use the platform default encoding. The length is written as two bytes, so values must
	 * be under 65536 bytes to round-trip; 300 is written as 0x01 0x2C.
	 */
	public byte[] toByteData() {
		DirectAccessByteArrayOutputStream bout = new DirectAccessByteArrayOutputStream();

		try {
			for (int i = 0; i < numValues; i++) {
				MapValue value = mapValues[i];
				String key = value.key;

				byte[] val = value.val.toByteArray();

				if (val != null && key != null) {
					byte[] keyData = key.getBytes();

					int off = 0;
					do {
						bout.write(keyData);
						bout.write(0);

						int length = Math.min(val.length - off, 0xFFFF);
						bout.write((byte) ((length >>> 8) & 0xFF));
						bout.write((byte) ((length) & 0xFF));

						bout.write(val, off, length);
						off += length;
					} while (off < val.length);
				}
			}
		} catch (IOException e) {
			// cannot happen for an in-memory stream
			Log.e(TAG, "toByteData", e);
		}

		return bout.toByteArray();
	}

	/**
	 * Parsing stops at the first malformed pair and keeps the pairs read before it.
	 */
	private void parseMapPackets(ByteBufferArray body) {

		if (body == null) {
			Log.e(TAG, "Null body was passed to parse.");
			return;
		}

		// Empty keys are rejected below, so "" never matches and the first pair is always added.
		String lastKey = "";

		int offset = 0;
		while (offset < body.size()) {
			int endOfKey = -1;

			// DataMap parameters come in pairs - first is the key, null
			// terminated, and second the value with a leading two byte count
			// (amount of bytes to read for the value).

			for (int i = offset; i < body.size(); i++) {
				if (body.at(i) == 0x00) {
					// key terminator encountered
					endOfKey = i;
					break;
				}
			}

			if (endOfKey == -1) {
				// never found the terminator for key - corrupted data
				Log.e(TAG,
						"Never found data map terminator for key - invalid data?");
				return;
			}

			if (offset == endOfKey) {
				// a 0 length key means the data is corrupted and unparsable
				Log.e(TAG,
						"Given terminator implies 0 length key - invalid data?");
				return;
			}

			// correctly extracted the key string
			String currKey = convertKeyBytes(new ByteBufferArray(body
					.getOriginalBytes(), body.getOffset() + offset,
					body.getOffset() + endOfKey));

			// now get length of value
			if (endOfKey + 2 >= body.size()) {
				// the two byte count is missing - corrupted data
				Log.e(TAG,
						"Data map value length is missing - invalid data?");
				return;
			}
			// Big-endian: bytes 0x01 0x2C give 300.
			int length = ((body.at(endOfKey + 1) & 0xFF) << 8)
					+ (body.at(endOfKey + 2) & 0xFF);
			// Skips the terminator and the two length bytes.
			offset = endOfKey + 3;

			if (length > body.size() - offset) {
				// the value would run past the end of the data - corrupted data
				Log.e(TAG,
						"Data map value length exceeds available data - invalid data?");
				return;
			}

			// Positions are relative to this body, so its offset into the original bytes is added.
			if (length > 0) {
				// length parsed, so the rest is treated as verbatim data

				int start = offset+body.getOffset();
				int end = start+length;
				
				// Adjacent pairs with exactly the same key merge into one value. Repeats that are
				// not adjacent stay as separate entries.
				if (!currKey.equals(lastKey)) {
					add(currKey,
							new ByteBufferArray(body
									.getOriginalBytes(), start, end));
				} else {					
					appendLastHeader(currKey,
							new ByteBufferArray(body
									.getOriginalBytes(), start, end));			
				}
			} else {
				// the length was 0, so just this key should exist but w/o any
				// values:
				add(currKey, zeroLengthByte);
			}

			offset += length;
			lastKey = currKey;
		}
	}

	// reuses a shared buffer to save garbage collection
	private static final synchronized String convertKeyBytes(
			ByteBufferArray key) {
		stringBuff.setLength(key.size());
		for (int i = 0; i < key.size(); i++) {
			stringBuff.setCharAt(i, (char) (key.at(i) & 0xFF));
		}
		return stringBuff.toString();
	}

	/**
	 * Decodes the serialised form with the platform default, so terminators and length bytes
	 * appear in the result.
	 */
	public String toString() {
		return new String(toByteData());
	}

	private static class MapValue {
		private String key;
		private ByteBufferArray val;
		private String lowerCaseKey;

		public MapValue(String key, ByteBufferArray val) {
			this.key = key;
			this.val = val;
		}

		boolean matchesKey(String key) {
			// exact match first, because e.g. login params
			// come in lowercase - this makes it faster
			if (key.equals(this.key))
				return true;
			// compare to a cached lowercase copy so we don't have to
			// convert the original key to lowercase every time
			if (lowerCaseKey == null) {
				lowerCaseKey = this.key.toLowerCase(); // store the lowercase
			}
			// key..
			if (key.equals(lowerCaseKey))
				return true;
			// .. and finally be case insensitive
			return key.equalsIgnoreCase(this.key);
		}

	}
}
