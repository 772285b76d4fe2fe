/*
 * Snaps recorded GPS points to roads with the Google Roads API. snapToRoads joins the points into
 * a path, builds the request URL, fetches the body with getSnapToRoadPoints and turns that body
 * into points with parseSnapToRoadsPoints. Failures along the way are logged rather than thrown. A
 * caller therefore gets an empty or partly filled list instead of an exception.
 */
package com.telralio.driver;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadsApi {

    /**
     * POSTs to the URL with no body and joins the response lines without line breaks. Any failure,
     * including an error status that makes getInputStream throw, is logged and yields an empty
     * string.
     */
    public static String getSnapToRoadPoints(String requestUrl) throws IOException {
        String data = "";
        try {
            URL url = new URL(requestUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            InputStream iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }


            data = sb.toString();

            br.close();
            iStream.close();
            urlConnection.disconnect();

        } catch (Exception e) {
            Log.d("Downloading error", "error in downloading form http url connection getsnaptoraodpoints ");
        }

        return data;


    }

    public static ArrayList<LatLng> snapToRoads(ArrayList<LatLng> latLngArrayList) {
        String path = "";
        ArrayList<LatLng> latLngList = new ArrayList<>();
        // Each point becomes lat,lng with a pipe between points but not after the last one; two
        // points give 1.0,2.0|3.0,4.0. An empty list gives an empty path.
        for (int i = 0; i < latLngArrayList.size(); i++) {
            LatLng latLng = latLngArrayList.get(i);
            String val = latLng.latitude + "," + latLng.longitude;
            if (i != (latLngArrayList.size() - 1)) {
                val += "|";
            }
            path += val;


        }

        Log.d("path", path);

        try {
            // Encoding turns the commas and pipes into %2C and %7C, so the whole path stays one
            // query value.
            path = URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error", "error in encoding url using urlencoder");
        }
        String url = "https://roads.googleapis.com/v1/snapToRoads?path=" + path + "&key=" + "YOUR_GOOGLE_API_KEY";

        try {
            String response = getSnapToRoadPoints(url);

            latLngList = parseSnapToRoadsPoints(response);
        } catch (Exception e) {
            Log.d("Background Task", "get road points route parser class");
        }
        Log.d("snapToRoads", latLngList.toString());
        return latLngList;
    }

    /**
     * Parses a snapToRoads reply: the latitude and longitude in each snappedPoints entry's
     * location become a LatLng, in reply order. The steps run in separate try blocks. Bad JSON or
     * a missing snappedPoints array therefore leaves the list empty, and a bad entry stops the
     * loop but keeps the points read before it.
     */
    public static ArrayList<LatLng> parseSnapToRoadsPoints(String s) {
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        ArrayList<LatLng> roadLatLng = null;
        try {
            jsonObject = new JSONObject(s);
        } catch (Exception e) {
            Log.d("error", "can't covert snapToRoads Points to JsonObject");
        }

        try {
            jsonArray = jsonObject.getJSONArray("snappedPoints");
        } catch (Exception e) {
            Log.d("error", "can't get the snappedPoints from SnapToRoads Jsonobject");
        }

        try {
            roadLatLng = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {

                jsonObject = jsonArray.getJSONObject(i).getJSONObject("location");
                double lat = Double.parseDouble(jsonObject.get("latitude").toString());
                double lng = Double.parseDouble(jsonObject.get("longitude").toString());
                roadLatLng.add(new LatLng(lat, lng));
            }
        } catch (Exception e) {
            Log.d("error", "can't iterate over whole snappedpoints jarray to get all the points");
        }
        return roadLatLng;
    }
}
