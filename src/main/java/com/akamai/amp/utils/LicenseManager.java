/*
 * Validates a license string by RSA-decrypting it with an embedded public key and splitting the
 * result into three dash-separated fields. The first field must match the app's package name, and
 * the second, read as epoch milliseconds, must not be in the past. A failed check throws
 * InvalidLicenseException and decryption may throw a crypto exception; doLicenseValidation catches
 * these and clears licenseValid. The content, package and date checks record a reason code in
 * cause. The decoded package, date and days left are kept for the getters, and an invalid license
 * can be shown as a notification on the player container.
 */
package com.akamai.amp.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.exceptions.InvalidLicenseException;
import com.akamai.amp.ui.LicenseNotification;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseManager
{
	final private String TAG = "AMP License Manager";
	/**
	 * Base64 text of the X.509-encoded RSA public key that decryptLicenseParams uses to decrypt
	 * licenses.
	 */
	final private String mPublicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMSq0_b7hGrpyHdA7wvRfI1jSo_Lwbc5X4FqqMg_" +
			"fr-oYxh7Hn5kV43Pu-twZdzjHLmpd2qV0y9rD_32gWujwFMCAwEAAQ==";

	private static final int EXPIRATION_WARNING_DAYS = 90;
	/**
	 * Both package names are cut to this many characters before they are compared.
	 */
	private static final int MAX_PACKAGE_LENGTH_ALLOWED = 40;

	/**
	 * Reason codes returned by getCause; it stays UNKNOWN until a check that sets a code fails.
	 */
	public static final int EXPIRED = 0;
	public static final int MISSMATCH = 1;
	public static final int NO_SET = 2;
	public static final int UNKNOWN = 3;

	private VideoPlayerContainer videoPlayerContainer;
	private LicenseNotification licenseNotification;
	/**
	 * Starts true, so getLicenseValidValue reports valid until a validation fails.
	 */
	private boolean licenseValid = true;
	private int cause = UNKNOWN;

	private String usingLicense = "Using license";
	private Context mContext;
	private String mPackageInLicense;
	private Date mExpirationDateInLicense;
	/**
	 * Stays Long.MIN_VALUE until a validation reaches an expiration date that has not passed.
	 */
	private long daysUntilExpiration = Long.MIN_VALUE;

	public LicenseManager(Context _context, VideoPlayerContainer _videoPlayerContainer)
	{
		videoPlayerContainer = _videoPlayerContainer;
		mContext = _context;
	}

	/**
	 * Without a container, attachInvalidLicenseNotification returns at once and no notification is
	 * shown.
	 */
	public LicenseManager(Context context)
	{
		mContext = context;
	}

	public int getCause() {
		return cause;
	}

	/**
	 * Runs the full validation and returns its outcome; cause and the license getters are updated
	 * along the way.
	 */
	public boolean isLicenseValid(String license)
	{
		doLicenseValidation(license);
		return getLicenseValidValue();
	}

	public boolean getLicenseValidValue()
	{
		return licenseValid;
	}

	/**
	 * The view is created on the first call and reused, so repeated calls move the same
	 * notification instead of adding more.
	 */
	public void showExpiredNotification()
	{
		if(licenseNotification == null)
		{
			licenseNotification = new LicenseNotification(mContext, "License expired");
		}

		attachInvalidLicenseNotification();
	}

	/**
	 * Package and date are read only after decryption succeeds, and licenseValid is set true only
	 * after every check passes.
	 */
	private void doLicenseValidation(String _license)
	{
		try
		{
			checkHasContent(_license);

			usingLicense = usingLicense + " [" + _license + "]";
			LogManager.log(TAG, usingLicense);

			String[] _params = decryptLicenseParams(_license);

			mPackageInLicense = _params[0];  //0 will be the package name
			checkPackage(mPackageInLicense);

			// The third field is never read; decryptLicenseParams only requires that it exists.
			mExpirationDateInLicense = new Date(Long.parseLong(_params[1]));  //1 will be the expiration date
			checkDate(mExpirationDateInLicense);

			licenseValid = true;
		}
		catch(NoSuchAlgorithmException
				| NoSuchPaddingException
				| InvalidKeySpecException
				| IllegalBlockSizeException
				| BadPaddingException
				| InvalidKeyException
				| InvalidLicenseException
				| IOException e)
		{
			String _msg = "The license key is invalid. " + _license;
			Log.e(TAG, _msg);
			licenseValid = false;
		}
	}

	/**
	 * Null, empty or whitespace-only strings fail here, before any decryption is attempted.
	 */
	private void checkHasContent(String _license)
	{
		if ((_license == null) || (_license.trim().isEmpty()))
		{
			String _msg = "The license key is not set";
			Log.e(TAG, _msg);
			cause = NO_SET;
			throw new InvalidLicenseException(_msg);
		}
	}

	private void checkPackage(String _packageInLicense)
	{
		// Example: a 45-character app package matches a license whose package shares its first 40
		// characters, whatever follows them.
		String _licPackageName = trim(_packageInLicense);
		String _appPackage = trim(mContext.getPackageName());
		boolean _packMisMatch = (_appPackage.equals(_licPackageName) == false);

		if (_packMisMatch)
		{
			String _msg = "There is a mismatch with the packages: " +
					"current[" + _appPackage + "] " +
					"license[" + _licPackageName + "].\n" + usingLicense;
			Log.e(TAG, _msg);
			cause = MISSMATCH;
			throw new InvalidLicenseException(_msg);
		}
	}

	private static String trim(String _licPackageName)
	{
		if(_licPackageName.length() > MAX_PACKAGE_LENGTH_ALLOWED)
		{
			return (String) _licPackageName.subSequence(0, MAX_PACKAGE_LENGTH_ALLOWED);
		}
		else
		{
			return _licPackageName;
		}
	}

	private void checkDate(Date _expirationDateInLicense)
	{
		Date _now = new Date();
		// Strictly after, so an expiration equal to the current instant still counts as not
		// expired.
		boolean _licenseIsExpired = _now.after(_expirationDateInLicense);

		if (_licenseIsExpired)
		{
			onExpired(_expirationDateInLicense, _now);
		}
		else
		{
			onNotExpired(_expirationDateInLicense, _now);
		}
	}

	private void onNotExpired(Date _expirationDateInLicense, Date _now)
	{
		daysUntilExpiration = Utils.getDateDiff(_now, _expirationDateInLicense, TimeUnit.DAYS);
		String _msg = (daysUntilExpiration == 1) ? "This license will expire tomorrow" : String.format("This license will expire in %d days", daysUntilExpiration);
		// Example: 30 days left is logged at error level, while 120 days left is logged at debug
		// level.
		boolean _expirationIsCloser = (daysUntilExpiration <= EXPIRATION_WARNING_DAYS);

		if (_expirationIsCloser)
		{
			LogManager.error(TAG, _msg);
		}
		else
		{
			LogManager.log(TAG, _msg);
		}
	}

	private void onExpired(Date _expirationDateInLicense, Date _now)
	{
		String _msg = "The license dates are incorrect: now[" + _now + "] expiration[" + _expirationDateInLicense + "].\n" + usingLicense;
		Log.e(TAG, _msg);
		cause = EXPIRED;
		throw new InvalidLicenseException(_msg);
	}

	/**
	 * Decrypts the Base64 license with the embedded public key and returns its dash-separated
	 * fields.
	 */
	private String[] decryptLicenseParams(String _license)
			throws NoSuchAlgorithmException,
			NoSuchPaddingException,
			IOException,
			InvalidKeySpecException,
			InvalidKeyException,
			IllegalBlockSizeException,
			BadPaddingException
	{
		Cipher cipher = Cipher.getInstance("RSA");

		X509EncodedKeySpec specPublic = new X509EncodedKeySpec(Base64.decode(mPublicKey, 16));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey key = keyFactory.generatePublic(specPublic);
		cipher.init(Cipher.DECRYPT_MODE, key);

		// decrypt the string param
		byte[] decrypted = cipher.doFinal(Base64.decode(_license, 16));
		String s = new String(decrypted);
		// A field that contains a dash itself changes the count, so such a license is rejected
		// below.
		String[] _params = s.split("-");

		// This failure leaves cause unchanged.
		if (_params.length != 3)
		{
			String _msg = "The license key is invalid. " + usingLicense;
			Log.e(TAG, _msg);
			throw new InvalidLicenseException(_msg);
		}

		return _params;
	}

	public String getLicensePackageName()
	{
		return mPackageInLicense;
	}

	public Date getLicenseExpirationDate()
	{
		return mExpirationDateInLicense;
	}

	/**
	 * The notification is added as the last child, so it draws above the player's other views, at
	 * full width and pinned to the bottom.
	 */
	public void attachInvalidLicenseNotification()
	{
		if(videoPlayerContainer == null)
		{
			return;
		}

		// Detaching first stops addView from failing when the view still has a parent from an
		// earlier call.
		Utils.tryRemoveFromParent(licenseNotification);

		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.BOTTOM;

		videoPlayerContainer.addView(licenseNotification, videoPlayerContainer.getChildCount(), lParams);
		videoPlayerContainer.requestLayout();
		videoPlayerContainer.forceLayout();
	}

	public long getDaysUntilExpiration()
	{
		return daysUntilExpiration;
	}
}
