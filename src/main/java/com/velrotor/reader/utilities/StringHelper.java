package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.Bias;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Static string helpers only. The private constructor keeps the class from being instantiated.
 */
public final class StringHelper {

  private static final String TAG = StringHelper.class.toString();

  private StringHelper() {
    // Prevent instantiation
  }

  /**
   * Hash a string with MD5
   * 
   * @param stringToHash
   *          the string to hash
   * @return the hash as a string
   */
  public static String md5(final String stringToHash) {
    // This stays null when MD5 is unavailable, so callers get null instead of an exception.
    String hash = null;

    final MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance("MD5");
      // The bytes come from the platform default charset. A null input throws NullPointerException
      // here.
      messageDigest.update(stringToHash.getBytes());
      final byte messageDigestBytes[] = messageDigest.digest();

      // Create Hex String
      final StringBuilder hexString = new StringBuilder();
      for (final byte messageDigestByte : messageDigestBytes) {
        // Masking with 0xFF stops negative bytes from sign-extending. For example, byte -1 gives
        // "ff" rather than "ffffffff".
        String h = Integer.toHexString(0xFF & messageDigestByte);

        // Single digits are padded so every byte takes exactly two characters, e.g. 0x0a becomes
        // "0a". The result is always 32 characters.
        while (h.length() < 2) {
          h = "0" + h;
        }
        hexString.append(h);
      }

      hash = hexString.toString();
    }
    catch (final NoSuchAlgorithmException e) {
      Log.d(TAG, "MD5 not available");
    }
    return hash;
  }

  /**
   * Upcase the first letter of a word.
   * 
   * @param string
   *          a word
   * @return the word with an upcased first letter
   */
  public static String upperCaseFirstLetter(String string) {
    // Null and empty strings are returned unchanged.
    if (string == null || string.length() == 0) {
      return string;
    }
    Character firstChar = string.charAt(0);
    firstChar = Character.toUpperCase(firstChar);

    if (string.length() == 1) {
      string = firstChar.toString();
    }
    else {
      string = firstChar.toString() + string.subSequence(1, string.length());
    }

    return string;
  }

  /**
   * Loweracase the first letter of a word.
   * 
   * @param string
   *          a word
   * @return the word with an lowercased first letter
   */
  public static String lowerCaseFirstLetter(String string) {
    // Null and empty strings are returned unchanged.
    if (string == null || string.length() == 0) {
      return string;
    }
    Character firstChar = string.charAt(0);
    firstChar = Character.toLowerCase(firstChar);

    if (string.length() == 1) {
      string = firstChar.toString();
    }
    else {
      string = firstChar.toString() + string.subSequence(1, string.length());
    }

    return string;
  }

  /**
   * Check if a string is not empty
   * 
   * @param string
   *          the string to check if not empty
   * @return true if length of string is more than 0 and is not null, else false
   */
  public static boolean isStringNonEmpty(final String string) {
    return string != null && string.length() > 0;
  }

  /**
   * Add a leading zero to a number if that number is smaller than 10
   * 
   * @param number
   *          the number to add a leading zero
   * @return a string representation of the number with leading zero if number is 9 or less
   */
  public static String addLeadingZero(final int number) {
    String numberString = String.valueOf(number);

    // Only values below 10 are changed, e.g. 7 gives "07", while 10 and 123 are returned as is.
    if (number < 10) {
      numberString = String.format("0%d", number);
    }

    return numberString;
  }

  /**
   * Replace a number of strings in a content string
   * 
   * @param content
   *          the string to replace constants
   * @param contentReplacements
   *          the replacements
   * @param contentPlaceholders
   *          the placeholders to be replaced by replacements
   * @return a string with replacements inserted
   */
  public static String replaceConstants(final String content, final String[] contentReplacements, final String[] contentPlaceholders) {
    // This check only runs when assertions are enabled. Otherwise a placeholder array longer than
    // the replacement array throws ArrayIndexOutOfBoundsException in the loop.
    assert contentPlaceholders.length == contentReplacements.length;
    final StringBuilder builder = new StringBuilder(content);
    for (int i = 0; i < contentPlaceholders.length; i++) {
      // Only the first occurrence of each placeholder is replaced. Placeholders are applied in
      // array order, so text inserted by an earlier replacement can be matched by a later
      // placeholder.
      final int start = builder.indexOf(contentPlaceholders[i]);
      if (start >= 0) {
        builder.replace(start, start + contentPlaceholders[i].length(), contentReplacements[i]);
      }
    }
    return builder.toString();
  }

  /**
   * Returns a concatenated string of the {@param objectsToJoin} separated by their .toString() and using the {@param separator}
   * 
   * @param objectsToJoin
   *          the objects to join using {@param separator}
   * @param separator
   *          the separator to join all the strings
   * @return {@param objectsToJoin} concatenated with {@param separator}
   */
  public static String join(final Object[] objectsToJoin, final String separator) {
    final List<Object> objectsAsList = Arrays.asList(objectsToJoin);
    return join(objectsAsList, separator);
  }

  /**
   * Returns a concatenated string of the {@param objectsToJoin} separated by their .toString() and using the {@param separator}
   * 
   * @param objectsToJoin
   *          the objects to join using {@param separator}
   * @param separator
   *          the separator to join all the strings
   * @return {@param objectsToJoin} concatenated with {@param separator}
   */
  public static String join(final List<Object> objectsToJoin, final String separator) {
    final StringBuilder stringBuilder = new StringBuilder();
    boolean addSeparator = false;
    for (final Object object : objectsToJoin) {
      // The separator is written before every element except the first, e.g. [1, 2, 3] with ", "
      // gives "1, 2, 3". An empty list gives "", and null elements appear as "null".
      if (addSeparator) {
        stringBuilder.append(separator);
      }
      addSeparator = true;
      stringBuilder.append(object);
    }

    return stringBuilder.toString();
  }

  /**
   * Concats two arrays of strings, if any is empty does not copy but instead only returns the not empty string array or both the
   * same array.
   * 
   * @param a
   *          an array of strings
   * @param b
   *          an array of strings
   * @return a concatenated string array of the both
   */
  public static String[] concat(final String[] a, final String[] b) {
    int aLen;
    int bLen;

    // When one side is null or empty, the other array itself is returned, not a copy, so the
    // result may share storage with an argument. Two nulls return null.
    if (a == null || a.length == 0) {
      return b;
    }

    if (b == null || b.length == 0) {
      return a;
    }

    aLen = a.length;
    bLen = b.length;
    final String[] c = new String[aLen + bLen];
    System.arraycopy(a, 0, c, 0, aLen);
    System.arraycopy(b, 0, c, aLen, bLen);
    return c;
  }

  public static String stripHtml(final String html) {
    // The markup is parsed and only its text is kept, so tags are dropped and entities are
    // decoded.
    return Html.fromHtml(html).toString();
  }

  /**
   * Find which identifier to use in the API for this customer
   */
  public static String getCustomerPrefix(final Context context) {
    // KioskSource
    String customer_prefix = context.getString(R.string.customer_prefix);
    // Fall back to the shared preferences
    if (customer_prefix == null || customer_prefix.length() == 0) {
      // The preference is consulted only when the resource string is empty.
      customer_prefix = PreferenceManager.getDefaultSharedPreferences(context).getString("com.velrotor.reader.customer_prefix", null);
    }

    // Verify the prefix - will not be null if it's set!
    if (customer_prefix == null && !context.getResources().getBoolean(R.bool.use_region_slider)) {
      // The customer prefix should be set, but it was not in the shared preferences, so the application is NOT installed properly.
      final String errorMessage = context.getString(R.string.customer_prefix_not_set);
      throw new InvalidConfigurationException(errorMessage);
    }
    // This is null only when the resource and the preference are both unset and use_region_slider
    // is true.
    return customer_prefix;
  }

  public static String getKioskSourceLog(final Context context) {
    final String customer_prefix = getCustomerPrefix(context);
    return getKioskSourceLog(context, customer_prefix);
  }

  public static String getKioskSourceLog(final Context context, final String customer_prefix) {
    final String empty = context.getString(R.string.empty);
    // The six empty arguments fill the template's leading slots so the customer prefix lands in
    // the seventh. The order must match url_kiosksource.
    return context.getString(R.string.url_kiosksource, empty, empty, empty, empty, empty, empty, customer_prefix);
  }

  public static String getForgottenPasswordSource(final Context context, final String email) {
    return context.getString(R.string.forgotten_password_login_url, email);
  }

  /*
   * API request that follow the same format, this method keeps track of the formatting
   */
  public static String getAvailableSource(final Context context, final int id, final String date, final Bias bias, final String customerPrefix) {
    // KioskSource
    final String uniqueId = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");

    // Get the user credentials if any are set
    final String empty = context.getString(R.string.empty);
    // Missing credentials become the empty resource string. Values are URL-encoded so characters
    // such as '&' or '@' cannot break the request.
    final SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    final String password = Uri.encode(preferences.getString("user_password", empty));
    final String email = Uri.encode(preferences.getString("user_email", empty));
    final String subscription = Uri.encode(preferences.getString("user_subscription_number", empty));

    // The id must name a format string taking seven arguments in this order: unique id, date,
    // bias, email, password, subscription, customer prefix.
    return context.getString(id, uniqueId, date, bias, email, password, subscription, customerPrefix);
  }

}
