/*
 * Wraps a backend CloudEntity of kind "sauluser" that stores a user's name, gender, tagline and
 * position as properties under the KEY_ constants. Setters write straight into the entity, and
 * getters read the properties back and convert them, so the wrapper keeps no copy of its own.
 * getMarkerOptions turns a user into a map marker, and fromEntities wraps a query result into a
 * map keyed by entity id.
 */
package ch.android.asapp.model;

import ch.android.asapp.R;
import ch.android.asapp.util.Gender;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.cloud.backend.android.CloudEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaulUser {
    public static final String KIND_NAME = "sauluser";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_NAME = "username";
    public static final String KEY_TAGLINE = "tagline";

    /**
     * asEntity hands out this same object, so later setter calls change what the caller holds.
     */
    private CloudEntity cloudEntity;

    /**
     * Constructor - creates a new user entity
     */
    public SaulUser(String username, Gender gender, String tagline, LatLng latLng) {
        // gender and latLng must be non-null, because setGender calls toString on gender and
        // setLatLng reads latLng's fields.
        this.cloudEntity = new CloudEntity(KIND_NAME);

        setName(username);
        setGender(gender);
        setTagline(tagline);
        setLatLng(latLng);
    }

    public SaulUser(CloudEntity cloudEntity) {
        // The entity is not checked, so getters fail later if it lacks the expected properties.
        this.cloudEntity = cloudEntity;
    }

    public SaulUser(String username, LatLng latLng) {
        this(username, Gender.ANDROID, null, latLng);
    }

    public static Map<String, SaulUser> fromEntities(List<CloudEntity> entities) {
        // If two entities share an id, the later one replaces the earlier one.
        Map<String, SaulUser> users = new HashMap<String, SaulUser>(entities.size());
        for (CloudEntity ce : entities) {
            users.put(ce.getId(), new SaulUser(ce));
        }
        return users;
    }

    public String getName() {
        return (String) cloudEntity.get(KEY_NAME);
    }

    public void setName(String name) {
        cloudEntity.put(KEY_NAME, name);
    }

    public LatLng getLatLng() {
        // Each value goes through toString and is then parsed, so this works whether the property
        // holds a Double or another number type. A missing property throws NullPointerException.
        return new LatLng(Double.valueOf(cloudEntity.get(KEY_LATITUDE).toString()),
                Double.valueOf(cloudEntity.get(KEY_LONGITUDE).toString()));
    }

    public Date getUpdatedAt() {
        return this.cloudEntity.getUpdatedAt();
    }

    public CloudEntity asEntity() {
        return this.cloudEntity;
    }

    public void setOwner(String owner) {
        cloudEntity.setOwner(owner);
    }

    public String getOwner() {
        return cloudEntity.getOwner();
    }

    public MarkerOptions getMarkerOptions() {
        MarkerOptions options = new MarkerOptions();
        // getUsername reads the same key as getName.
        options.title(getUsername());
        options.position(getLatLng());

        if (this.getTagline() != null) {
            options.snippet(this.getTagline());
        }

        BitmapDescriptor bd;
        // getGender throws if the stored string matches no constant. Any constant other than MALE
        // or FEMALE gets the android pin.
        switch (getGender()) {
            case MALE:
                bd = BitmapDescriptorFactory.fromResource(R.drawable.pin_male);
                break;
            case FEMALE:
                bd = BitmapDescriptorFactory.fromResource(R.drawable.pin_female);
                break;
            case ANDROID:
            default:
                bd = BitmapDescriptorFactory.fromResource(R.drawable.pin_android);
        }
        options.icon(bd);

        return options;
    }

    /**
     * Set the gender of this user.
     *
     * @param gender the gender to be set to
     */
    public void setGender(Gender gender) {
        // Stored as text; getGender reads it back with Gender.valueOf, which expects the
        // constant's name.
        cloudEntity.put(KEY_GENDER, gender.toString());
    }

    /**
     * Set the tagline of this user. Overwrites any existing tagline.
     *
     * @param tagline the tagline to be set
     */
    public void setTagline(String tagline) {
        cloudEntity.put(KEY_TAGLINE, tagline);
    }

    public void setLatLng(LatLng latLng) {
        cloudEntity.put(KEY_LATITUDE, latLng.latitude);
        cloudEntity.put(KEY_LONGITUDE, latLng.longitude);
    }

    public String getTagline() {
        return (String) cloudEntity.get(KEY_TAGLINE);
    }

    public String getUsername() {
        return (String) cloudEntity.get(KEY_NAME);
    }

    public Gender getGender() {
        return Gender.valueOf((String) cloudEntity.get(KEY_GENDER));
    }
}
