/*
 * Shows a list of venues as pins on a Google map held in a support map fragment, with a custom
 * info window for each pin. The calls must come in order: init inflates the layout and turns
 * zooming on, setFragmentManager finds the map fragment, setOnMapReadyCallbackListener asks for
 * the map, and onMapReady stores it. Only after that does bindData draw anything. Each pin carries
 * its venue as the marker tag, and the info window adapter and click listener read it back. The
 * camera goes to the venue matching the stored current location id, else to the listener's GPS
 * fix, else to the first venue.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

final class UIVenuesMap implements IUIVenuesMap {

    private static final String TAG = "UIVenuesMap";
    /**
     * Null until setFragmentManager runs; setOnMapReadyCallbackListener and populateMap both
     * dereference it, so setFragmentManager has to come first.
     */
    SupportMapFragment mapFragment;
    /**
     * Set only by onMapReady; while it is null, bindData drops the venues without queuing them, so
     * a later bindData call is needed to draw them.
     */
    private GoogleMap googleMap;
    private View rootView;
    private IUIVenuesMapListener listener;
    /**
     * True after init and changed only by zoomIn; when false, populateMap leaves the camera where
     * it is.
     */
    private boolean shouldZoom;

    @Override
    public void init(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        shouldZoom = true;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void setListener(IUIVenuesMapListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnMapReadyCallbackListener(OnMapReadyCallback callbackListener) {
        // The map arrives later through callbackListener on the main thread; bindData starts
        // drawing only once that map has been passed on to onMapReady here.
        mapFragment.getMapAsync(callbackListener);
    }

    @Override
    public void bindData(List<PMTVenueDetails> venues) {
        if (googleMap != null) {
            populateMap(venues);
        }
    }

    private void populateMap(List<PMTVenueDetails> venues) {
        // Clearing first makes a rebind replace the pins instead of stacking a second marker on
        // each venue.
        googleMap.clear();
        // The my-location layer needs the fine location permission, so it and its button are
        // switched on only when the permission is already granted.
        if (PermissionsManager.hasPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);

        // An empty list returns before any zoom and before the adapter and click listener are set,
        // so handlers from an earlier bind stay in place on the now empty map.
        if (venues.isEmpty()) {
            DebugLog.w(TAG, "Got no venue to show in map");
            return;
        } else {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            Context context = mapFragment.getContext();
            LatLng currentVenueLatLng = null;
            for (PMTVenueDetails venue : venues) {
                // A venue whose position does not parse gets no pin.
                LatLng venueLatLng = getLatLngForVenue(venue);
                if (venueLatLng == null) {
                    continue;
                }
                Marker marker = googleMap.addMarker(new MarkerOptions().
                        position(venueLatLng).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
                // The tag links this marker to its venue; getInfoContents and onInfoWindowClick
                // cast it back to PMTVenueDetails.
                marker.setTag(venue);
                bounds.include(marker.getPosition());
                // If several venues match the stored location id, the last one in the list sets
                // currentVenueLatLng.
                if (venue.getLocationID().equals(DataStorage.getInstance().getCurrentLocationId(context))) {
                    DebugLog.d(TAG, "Found a venue we are currently in - keep location for zome");
                    currentVenueLatLng = getLatLngForVenue(venue);
                }
            }
            // Example: venues A and B with no id match, and a listener whose GPS location is null,
            // leads to a zoom on A's position. With no match and no listener, the camera is not
            // moved at all.
            if (shouldZoom) {
                if (currentVenueLatLng == null) {
                    if (listener != null) {
                        if (listener.getCurrentGPSLocation() == null) {
                            zoomMap(getLatLngForVenue(venues.get(0)));
                        } else {
                            zoomMap(listener.getCurrentGPSLocation());
                        }
                    }
                } else {
                    zoomMap(currentVenueLatLng);
                }
            }
        }

        // Returning null from getInfoWindow keeps the default window frame, and the map then asks
        // getInfoContents for the inner view.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // A new view is inflated each time a window opens, filled from the venue stored in
                // the tag.
                PMTVenueDetails venue = (PMTVenueDetails) marker.getTag();
                Context context = mapFragment.getContext();
                View itemView = LayoutInflater.from(context).inflate(R.layout.custom_infowindow, null);
                ImageView logoImg = (ImageView) itemView.findViewById(R.id.location_item_imgView);
                TextView venueNameTV = (TextView) itemView.findViewById(R.id.location_item_venue_name_textView);
                TextView venueAddressTV = (TextView) itemView.findViewById(R.id.location_item_venue_address_textView);
                TextView isOpenTV = (TextView) itemView.findViewById(R.id.location_item_venue_is_open_textView);
                TextView disTV = (TextView) itemView.findViewById(R.id.location_item_venue_distance_textView);
                if (venue.getLocationID().equals(DataStorage.getInstance().getCurrentLocationId(context))) {
                    disTV.setText(R.string.you_are_here);
                    disTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,R.drawable.target),null,null,null);
                } else {
                    disTV.setText(Utils.getDistanceAsFormattedString(context,venue.getDistanceInKM()));
                    disTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,R.drawable.locations),null,null,null);
                }

                String logoImgURL = Utils.formatCloudinaryUrlForVenueLogo(context, venue.getLogoUrl());
                if (!TextUtils.isEmpty(logoImgURL)) {
                    // Picasso finishes after this view has been returned, so MarkerCallback is
                    // given the marker, URL and image view for that later step.
                    Picasso.with(context).load(logoImgURL).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(logoImg, new MarkerCallback(context,marker, logoImgURL, logoImg));
                } else {
                    // With no logo URL, the placeholder is set as the background rather than as
                    // the image.
                    logoImg.setBackground(ContextCompat.getDrawable(context,R.drawable.place_holder));
                }
                venueNameTV.setText(venue.getVenueName());
                venueAddressTV.setText(venue.getVenueAdress());
                isOpenTV.setText(context.getString(venue.isOpenNow() ? R.string.open_now : R.string.closed_now));
                return itemView;
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The venue reported is the one tagged on the marker whose window was tapped.
                listener.onVenueChosen((PMTVenueDetails) marker.getTag());
            }
        });
    }

    /**
     * Double.parseDouble throws on null as well as on bad text, and the catch on Exception covers
     * both. For example, ("52.1", "abc") gives null.
     */
    private LatLng getLatLngForVenue(PMTVenueDetails venue) {
        String latS = venue.getLatitude();
        String lonS = venue.getLongitude();
        try {
            Double lat = Double.parseDouble(latS);
            Double lon = Double.parseDouble(lonS);
            return new LatLng(lat, lon);
        } catch (Exception e) {
            // Returns null after logging the raw strings. The pin loop skips such a venue; the
            // zoom calls hand the result straight to zoomMap.
            DebugLog.e(TAG, String.format("Failed to parse venue GPS location:(%s,%s)", latS, lonS));
            return null;
        }
    }
    private void zoomMap(LatLng venueLocation) {
        // Updates the location and zoom of the MapView
        googleMap.setMaxZoomPreference(15f);
        // The maximum zoom of 15 is set again on each call, then the camera jumps to zoom level 10
        // on the given point without animating.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(venueLocation, 10);
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * Saves the GoogleMap instance provided in the {@link OnMapReadyCallback} method.
     *
     * @param googleMap The {@link GoogleMap} instance to be used for populating the map.
     * @see OnMapReadyCallback
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only stores the map; nothing is drawn until the next bindData.
        this.googleMap = googleMap;
    }

    @Override
    public void setFragmentManager(FragmentManager manager) {
        // The cast requires the fragment with this id to be a SupportMapFragment; if the manager
        // has no such fragment, mapFragment stays null.
        mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.fragment_map_map_object);
    }

	@Override
	public void zoomIn(boolean zoom) {
		// Takes effect on the next populateMap; the flag is not reset after a zoom.
		this.shouldZoom = zoom;		
	}

}
