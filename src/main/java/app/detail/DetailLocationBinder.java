/*
 * Shows one detail row holding a map and a navigation button, both driven by the "Coordinates"
 * field of the Area at the holder's adapter position. bindViewHolder asks for location
 * permissions, stores that field's JSON text in the coordinatesJson field and requests the map
 * asynchronously. onMapReady later parses whatever coordinatesJson holds when the callback runs.
 * It draws a polygon for two or more numeric points or a marker for one. The button's listener
 * captures a list parsed separately at bind time and opens directions toward its first point.
 */
package app.detail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import br.com.zbra.androidlinq.Linq;

import model.Coordinate;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import app.ui.AppHelper;

public class DetailLocationBinder extends DataBinder<DetailLocationBinder.LocationViewHolder> implements OnMapReadyCallback {

    /**
     * Written by bindViewHolder and read by onMapReady, so it links the two calls. It holds the
     * raw JSON of the most recent bind.
     */
    String coordinatesJson;
    UltimateDifferentViewTypeAdapter adapter;
    List<Area> areas;
        /**
         * Assigned only inside onMapReady.
         */
        GoogleMap map;
    Activity activity;
    Integer position;

    public DetailLocationBinder(Activity activity, UltimateDifferentViewTypeAdapter adapter, List<Area> areas, Integer position) {
        super(adapter);
        this.activity = activity;
        this.areas = areas;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void bindViewHolder(LocationViewHolder holder, int position) {

        // Indexes areas by the holder's adapter position and reads only the first inner field
        // list, as the info row does.
        List<Field> fields = areas.get(holder.getAdapterPosition()).fields.get(0);

        // onMapReady checks the grant on its own before enabling the location layer, so drawing
        // does not depend on this call's outcome.
        AppHelper.getInstance(activity).checkPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                activity.getString(R.string.location_permission));

        Field field = Linq.stream(fields)
            .where(f -> isCoordinatesField(f))
            .select(f -> f)
            .firstOrNull();

        if(field != null) {

            coordinatesJson = field.control.text;
            // The map is requested before any parsing here; the callback parses coordinatesJson
            // again itself.
            holder.mapView.getMapAsync(this);

            if(field.control != null && !TextUtils.isEmpty(field.control.text)){

                // The anonymous TypeToken subclass keeps the ArrayList<Coordinate> element type at
                // runtime for Gson. The lambda below captures this list, so navigation uses this
                // bind's points.
                List<Coordinate> coordinates = new Gson().fromJson(coordinatesJson,
                        new TypeToken<ArrayList<Coordinate>>() {
                        }.getType());

                holder.naviButton.setOnClickListener(view -> openNavigation(coordinates, holder, view));
            }
        }

        // As in the info row, the area's attribute must be non-null.
        hideIfHidden(areas.get(holder.getAdapterPosition()).attribute, holder);

    }

    /**
     * Accepts an optional minus sign, digits and an optional decimal part. "-23.5" and "41" pass;
     * "+1", ".5", "1e3" and "" fail. A null string throws NullPointerException.
     */
    private static boolean isNumeric(String str){
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public LocationViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_template_1_location, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * Exact, case-sensitive match on the control id "Coordinates".
     */
    private static boolean isCoordinatesField(Field field) {
        return field.control.id.equals("Coordinates");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(activity);
        map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if(map != null) {
            // Returns early only when both permissions are denied; either grant is enough to
            // enable the my-location layer and draw.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            map.setMyLocationEnabled(true);
            List<LatLng> latLng = new ArrayList<>();
            List<Coordinate> coordinates = new ArrayList<>();
            Gson gson = new Gson();

            Type collection = new TypeToken<ArrayList<Coordinate>>() {}.getType();
            coordinates = gson.fromJson(coordinatesJson, collection);

            // Empty JSON parses to null; it and a list without usable points end in the toast below.
            if(coordinates != null) {

                for (int i = 0; i < coordinates.size(); i++) {

                    // Entries with a non-numeric latitude or longitude are skipped. For example,
                    // three entries with one bad latitude leave two points, which still form a
                    // polygon.
                    if(isNumeric(coordinates.get(i).getLatitude()) && isNumeric(coordinates.get(i).getLongitude())){
                        // Parsing as float keeps about seven significant digits before the value
                        // widens to double for LatLng.
                        LatLng pos = new LatLng(Float.parseFloat(coordinates.get(i).getLatitude()),
                                Float.parseFloat(coordinates.get(i).getLongitude()));

                        latLng.add(pos);
                    }

                }
            }
            if(!latLng.isEmpty()) {

                // Two or more points become one polygon stroked and filled with app colors;
                // exactly one becomes a marker.
                if (latLng.size() > 1) {
                    map.addPolygon(new PolygonOptions()
                            .addAll(latLng)
                            .strokeColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                            .fillColor(ContextCompat.getColor(activity, R.color.btn_yol_tarifi)));
                } else {
                    map.addMarker(new MarkerOptions().position(latLng.get(0)));
                }

                // Centers at zoom level 16 on the first usable coordinate in the JSON.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng.get(0), 16));

            } else{
                Toast.makeText(activity, R.string.coordinate_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks only the first coordinate. A null or empty list, or a non-numeric first entry, shows
     * the coordinate_not_found toast even when later entries would pass, whereas onMapReady simply
     * skips bad entries.
     */
    private static void openNavigation(List<Coordinate> coordinates,
        LocationViewHolder holder, View view) {

        if (coordinates == null || coordinates.isEmpty()
                || !isNumeric(coordinates.get(0).getLatitude())
                || !isNumeric(coordinates.get(0).getLongitude())) {
            Toast.makeText(view.getContext(), R.string.coordinate_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        // Builds a directions URL from the first point. For example, latitude "41.5" and longitude
        // "-2" give daddr=41.5,-2.0, since Float's toString always adds a decimal part.
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" +
                Float.parseFloat(coordinates.get(0).getLatitude())
                + "," + Float.parseFloat(coordinates.get(0).getLongitude()));

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pins the intent to the Google Maps app package; startActivity throws
        // ActivityNotFoundException when no activity can handle the intent.
        mapIntent.setPackage("com.google.android.apps.maps");
        holder.getContext().startActivity(mapIntent);
    }

    /**
     * Collapses the row to height 0 instead of using GONE, so it keeps its adapter slot. A visible
     * attribute restores the wrap_content height.
     */
    private void hideIfHidden(Attribute attribute, LocationViewHolder holder){
        // Like the info row, the else branch restores wrap_content so a recycled holder does not
        // keep an earlier zero height.
        if(!attribute.visibility){
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = 0;
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // One row per binder, chosen by adapter position.
        return 1;
    }

    static class LocationViewHolder extends UltimateRecyclerviewViewHolder {

        View rootView;
        FancyButton naviButton;
        MapView mapView;
        LinearLayout locationPanel;

        public LocationViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            naviButton = itemView.findViewById(R.id.BtnNavi);
            mapView = (MapView) itemView.findViewById(R.id.detailMap);
            locationPanel = itemView.findViewById(R.id.PnlDetailTemp1Location);

            // MapView needs its lifecycle calls forwarded by hand: onCreate(null) passes no saved
            // state, and onResume starts the view as soon as the holder is created.
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.onResume();
            }
        }
    }
}
