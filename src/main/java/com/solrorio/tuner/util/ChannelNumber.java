/*
 * Parses, compares and prints channel numbers of the form major or major plus
 * ChannelInfo.SEPARATOR plus minor, where each part must parse as an int. parse returns null for
 * null input, a separator at either end, or a part that is not numeric. compareTo orders by major
 * and then by minor, treating a missing minor as 0. equals and hashCode use the major, the minor
 * and the hasMinor flag.
 */
package com.solrorio.tuner.util;

import android.text.TextUtils;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;

import java.util.Objects;

public final class ChannelNumber implements Comparable<ChannelNumber> {
	public String major = "";
	public boolean hasMinor = false;
	public String minor = "";

	public static ChannelNumber parse(String channelNumberString) {
		if (channelNumberString == null) {
			return null;
		}
		ChannelNumber instance = new ChannelNumber();
		// Only the first separator splits the string, so a second one ends up inside minor, where
		// parseInt fails and null is returned.
		int index = channelNumberString.indexOf(ChannelInfo.SEPARATOR);
		if (index == 0 || index == channelNumberString.length() - 1) {
			return null;
		}
		// An empty input string reaches here with major set to "", which parseInt rejects, so the
		// result is null.
		if (index < 0) { // there's only a major channel number.
			instance.major = channelNumberString;
			try {
				Integer.parseInt(instance.major);
			} catch (NumberFormatException | NullPointerException nfe) {
				return null;
			}
		} else {
			instance.hasMinor = true;
			instance.major = channelNumberString.substring(0, index);
			instance.minor = channelNumberString.substring(index + 1);
			try {
				Integer.parseInt(instance.major);
			} catch (NumberFormatException | NullPointerException nfe) {
				return null;
			}
			try {
				Integer.parseInt(instance.minor);
			} catch (NumberFormatException | NullPointerException nfe) {
				return null;
			}
		}
		return instance;
	}

	@Override
	public final int compareTo(ChannelNumber another) {
		int majorInt = Integer.parseInt(major);
		// Example: 7 with no minor and 7 with minor 0 both give 0 and compare as 0, yet equals is
		// false because hasMinor differs.
		int minorInt = hasMinor ? Integer.parseInt(minor) : 0;
		int anotherMajorInt = Integer.parseInt(another.major);
		int anotherMinorInt = another.hasMinor ? Integer.parseInt(another.minor) : 0;
		if (majorInt == anotherMajorInt) {
			return minorInt - anotherMinorInt;
		} else {
			return majorInt - anotherMajorInt;
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof ChannelNumber) {
			ChannelNumber that = (ChannelNumber) o;
			return TextUtils.equals(this.major, that.major)
					&& TextUtils.equals(this.minor, that.minor)
					&& this.hasMinor == that.hasMinor;
		}
		// o is not a ChannelNumber here, so the identity check in Object.equals returns false,
		// including for null.
		return super.equals(o);
	}

	@SuppressWarnings("EqualsAndHashcode")
	@Override
	public final int hashCode() {
		return Objects.hash(major, hasMinor, minor);
	}

	@Override
	public final String toString() {
		if (hasMinor) {
			return major + ChannelInfo.SEPARATOR + minor;
		} else {
			return major;
		}
	}
}
