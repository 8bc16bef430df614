/*
 * Helpers for the selected frame and for device state. The saved frame code is read from default
 * shared preferences and that frame's row, joined with its campaign columns, is loaded from the
 * local database as a Bundle. Strings are salted and SHA-256-hashed into hex. Coordinates come
 * from the freshest, most accurate last-known fix. requestLocation starts a one-shot network
 * update only when no fix is newer than five minutes, so a later getCoordinates call, which
 * accepts fixes up to an hour old, can pick up the refreshed position.
 */
package jp.co.belrivio.mangacamera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;

public final class FrameUtils {
    // GPSの位置情報を確認する。
    private static Location getBestLocation(Context context, long validTill) {
        Location bestLocation = null;
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (int i = 0; i < providers.size(); i++) {
            Location location = locationManager.getLastKnownLocation(providers.get(i));
            if (location != null) {
                if (location.getTime() > System.currentTimeMillis() - validTill) {
                    // getAccuracy is a radius in metres, so smaller wins; on a tie the provider
                    // earlier in the list is kept.
                    if (bestLocation == null || (bestLocation.getAccuracy() > location.getAccuracy())) {
                        bestLocation = location;
                    }
                }
            }
        }
        return bestLocation;
    }
    /*
     * 選択されたフレーム情報を取得して返す
     */
    public static Bundle getSelectedFrame(Context context) {
        //初期設定かどうかの判断
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty code, which is also the default when nothing is stored, means no frame is
        // selected, and the method returns null without querying.
        String frameCode = preferences.getString("select_frame_code", "");
        Bundle frameData = null;
        if (!"".equals(frameCode)) {
            frameData = FrameUtils.loadFrameData(context, frameCode);
        }
        return frameData;
    }
    /*
     * フレームコードからフレームの情報をBundleで作成して返す。
     */
    public static Bundle loadFrameData(Context context, String frameCode) {
        DatabaseHelper dh = new DatabaseHelper(context);
        // SQL文字列リテラル用にシングルクォートをエスケープする
        String escapedCode = frameCode == null ? null : frameCode.replace("'", "''");
        // The LEFT JOIN keeps the frame row even when no campaign exists, and the campaign columns
        // then come back null. The aliases c_start_at and c_end_at keep the campaign dates apart
        // from the frame's own start_at and end_at. LIMIT 1 yields at most one Bundle even if
        // several campaigns share the code.
        String query =
        		"SELECT FrameData.*, " +
        		"CampaignData.status," +
        		"CampaignData.`text`," +
        		"CampaignData.result_disp," +
        		"CampaignData.link," +
        		"CampaignData.result_link," +
        		"CampaignData.start_at as c_start_at," +
        		"CampaignData.end_at as c_end_at " +
        		"FROM mancame_frame as FrameData " +
        		"LEFT JOIN mancame_frame_campaign as CampaignData ON FrameData.frame_code = CampaignData.frame_code" +
        		" " +
        		" WHERE FrameData.frame_code = '" + escapedCode + "'" +
        		" LIMIT 1";

        List<Bundle> list = dh.queryList(query);

        Bundle frameData;
        // When no row matches, a placeholder Bundle is built with the code, campaign_flag "0" and
        // empty strings, so those keys read as "" rather than null.
        if (list.size() > 0) {
        	frameData = list.get(0);
        }else {
            frameData = new Bundle();
            frameData.putString("frame_code"		, frameCode);
            frameData.putString("campaign_flag"		, "0");
            frameData.putString("text", "");
            frameData.putString("link", "");
            frameData.putString("result_link", "");
            frameData.putString("result_disp", "");
            frameData.putString("campaign_link_url"	, "");
            frameData.putString("campaign_link_disp", "");
            frameData.putString("start_at", "");
            frameData.putString("end_at", "");
            frameData.putString("c_end_at", "");
            frameData.putString("c_start_at", "");
		}

        return frameData;
    }
    // 今日の日付を取得する。
    public static String getTodayDate() {
        Date today = new Date();
        // Produces a zero-padded year-month-day string in the device's default time zone.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String todayStr = sdf1.format(today);
        return todayStr;
    }
    //sha256処理
    public static String sha256Hex(String str) {
        // The fixed salt is appended before hashing, so the result differs from a plain SHA-256 of
        // the input.
        str += "YOUR_HASH_SALT";
        byte[] sha256 = sha256(str);
        // BigInteger with signum 1 treats the digest as unsigned. The width 2 × 32 = 64 left-pads
        // with zeros, so a digest that starts with zero bytes still gives 64 hex characters.
        return String.format("%0" + (sha256.length * 2) + "x", new BigInteger(1, sha256));
    }
    private static byte[] sha256(String str) {
        MessageDigest md=null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        // getBytes encodes with the platform default charset, so the same text hashes the same
        // only under the same charset.
        return md.digest(str.getBytes());
    }
    /*
     * GPSの取得
     */
    public static double[] getCoordinates(Context context) {
        // Returns {latitude, longitude}. With no fix from the last hour (3,600,000 ms) both are
        // 0.0, which looks the same as a real position at 0,0.
        double result[] = new double[2];
        long validTill = 1000 * 60 * 60;
        Location location = getBestLocation(context, validTill);
        if (location != null) {
            result[0] = location.getLatitude();
            result[1] = location.getLongitude();
        } else {
            result[0] = 0d;
            result[1] = 0d;
        }
        return result;
    }
    public static void requestLocation(Context context) {
        // The window here is five minutes (300,000 ms); if a fix that recent exists, the call does
        // nothing.
        long validTill = 1000 * 60 * 5;
        Location location = getBestLocation(context, validTill);
        if (location != null) {
            // 最新情報あり
        } else {
            // 最新情報なし
            final LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider is asked, and only when it is enabled; otherwise no
            // request is made.
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationListener locationListener = new LocationListener() {
                    // The listener removes itself on its first callback of any kind, so this is a
                    // one-shot request. The fix it delivers is not stored here; it becomes visible
                    // through getLastKnownLocation.
                    private void stopUpdates() {
                        manager.removeUpdates(this);
                    }
                    @Override
                    public final void onLocationChanged (android.location.Location location) {
                        stopUpdates();
                    }
                    @Override
                    public final void onProviderDisabled (String provider) {
                        stopUpdates();
                    }
                    @Override
                    public final void onProviderEnabled (String provider) {
                        stopUpdates();
                    }
                    @Override
                    public final void onStatusChanged (String provider, int status, Bundle extras) {
                        stopUpdates();
                    }
                };
                // A minimum time and distance of 0 ask for updates as soon as possible; callbacks
                // arrive on the calling thread's Looper.
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
        }
    }
}
