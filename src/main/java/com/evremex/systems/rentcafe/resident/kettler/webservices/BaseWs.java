package com.evremex.systems.rentcafe.resident.kettler.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

/**
 * Base of the web services: one JSON request to the resident portal, whose base URL is the
 * setting R.string.portal_base_url, and the error state the screens read afterwards.
 */
public class BaseWs {
    private static final int TIMEOUT_MS = 30000;

    private String mErrorMessage = "";
    private Common.WebServiceErrorCode mErrorCode = Common.WebServiceErrorCode.NO_ERROR;

    /**
     * @return the error to show, "" when there is none
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage != null ? errorMessage : "";
    }

    public Common.WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(Common.WebServiceErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Sends one request to the portal.
     *
     * @param path relative to R.string.portal_base_url, e.g. "profile"
     * @param body null for a GET, else POSTed as JSON
     * @return the answer's JSON object on 2xx; null when the portal no longer accepts the session
     * (401), which sets TIMEOUT_ERROR
     * @throws RentCafeResidentException any other status, with the answer's "error" text or the
     *                                   general error
     * @throws RentCafeCertificateException the secure connection failed
     */
    protected JSONObject request(Context context, String path, JSONObject body)
            throws RentCafeResidentException, RentCafeCertificateException, IOException, JSONException {
        URL url = new URL(context.getString(R.string.portal_base_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                setErrorCode(Common.WebServiceErrorCode.TIMEOUT_ERROR);
                return null;
            }
            String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 200 && status < 300) {
                return new JSONObject(answer);
            }
            String error = "";
            try {
                error = new JSONObject(answer).optString("error");
            } catch (JSONException e) {
                Common.logException(e);
            }
            throw new RentCafeResidentException(error.length() > 0 ? error : context.getString(R.string.err_msg_general));
        } catch (SSLException e) {
            throw new RentCafeCertificateException(e);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
