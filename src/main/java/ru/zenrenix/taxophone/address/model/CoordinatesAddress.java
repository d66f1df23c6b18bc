package ru.zenrenix.taxophone.address.model;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/** Специальный тип адреса, когда точка была лишь определена по координатам, и отсутствует реальный адрес. */
public class CoordinatesAddress extends AddressBeforeCreating {

    public CoordinatesAddress(MapPoint mapPoint) {
        // Uses the same resource text that isCoordinatesOnly checks. With a null subtitle and any
        // nonzero coordinate, isCoordinatesOnly returns true.
        setAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        setSubtitle(null);
        setLatitude(mapPoint.getLatitude());
        setLongitude(mapPoint.getLongitude());
        setSource("map");
    }
}
