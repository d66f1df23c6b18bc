/*
 * Keeps the current ride's pickup position, destination, estimated minutes, subtitle and caption
 * in one lazily created shared object, using double-checked locking. clearInstance drops it, so
 * the next getInstance starts from an empty state, while hasInstance checks for it without
 * creating one.
 */
package ru.zenrenix.taxophone.promocode;

import android.location.Location;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;

public class RideState
{
    private static volatile RideState instance;

    public static void clearInstance()
    {
        // Callers that still hold the old reference keep using it; only later getInstance calls
        // see a new object.
        instance = null;
    }

    public static RideState getInstance()
    {
        if (instance == null)
        {
            synchronized (RideState.class)
            {
                if (instance == null)
                {
                    instance = new RideState();
                }
            }
        }
        return instance;
    }

    public static boolean hasInstance()
    {
        return instance != null;
    }

    private AddressBeforeCreating position;
    private AddressBeforeCreating destination;
    private int etaMinutes;
    private String subtitle;
    private String caption;

    public AddressBeforeCreating getPosition()
    {
        return position;
    }

    /**
     * Builds a fresh Location from the position's coordinates on each call. With no position it
     * keeps Location's default latitude and longitude of 0.
     */
    public Location toLocation()
    {
        Location loc = new Location("dumb_provider");
        if (position != null)
        {
            loc.setLatitude(position.getLatitude());
            loc.setLongitude(position.getLongitude());
        }
        return loc;
    }

    public AddressBeforeCreating getDestination()
    {
        return destination;
    }

    public int getEtaMinutes()
    {
        return etaMinutes;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setPosition(AddressBeforeCreating pPosition)
    {
        position = pPosition;
    }

    public void setDestination(AddressBeforeCreating pAddressBeforeCreating)
    {
        destination = pAddressBeforeCreating;
    }

    public void setEtaMinutes(int etaMinutes)
    {
        this.etaMinutes = etaMinutes;
    }

    public void setSubtitle(String pSubtitle)
    {
        subtitle = pSubtitle;
    }

    public void setCaption(String pCaption)
    {
        caption = pCaption;
    }
}
