package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * The preliminary cost of the order being composed: one cost per crew group and the route the
 * server laid through the addresses.
 */
public class OrderPreliminaryInfo {

    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("increased")
        INCREASED,
        @SerializedName("reduced")
        REDUCED
    }

    public static class Cost {

        @SerializedName("crew_group_id")
        private Integer crewGroupId;

        @SerializedName("cost")
        private double cost;

        @SerializedName("tariff_kind")
        private TariffKind tariffKind;

        @SerializedName("tariff_comment")
        private String tariffComment;

        public Cost() {
        }

        public double getCost() {
            return cost;
        }

        public TariffKind getTariffKind() {
            return tariffKind != null ? tariffKind : TariffKind.NORMAL;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cost)) {
                return false;
            }
            Cost other = (Cost) o;
            return Objects.equals(crewGroupId, other.crewGroupId) && cost == other.cost
                    && getTariffKind() == other.getTariffKind() && Objects.equals(tariffComment, other.tariffComment);
        }

        @Override
        public int hashCode() {
            return Objects.hash(crewGroupId, cost, getTariffKind());
        }
    }

    private static class RoutePoint {
        @SerializedName("lat")
        double lat;

        @SerializedName("lon")
        double lon;
    }

    @SerializedName("costs")
    private List<Cost> costs = new ArrayList<>();

    @SerializedName("route")
    private List<RoutePoint> route;

    private transient MapPoint[] routePoints;

    /**
     * The cost for a crew type, never null: a type with no cost from the server gets a zero
     * cost. A type that stands for several crew groups gets the lowest positive cost among them.
     */
    public Cost getCostFor(CrewType crewType) {
        Cost result = null;
        if (crewType != null && costs != null) {
            List<Integer> groups = crewType.getCrewTypeIds();
            for (Cost cost : costs) {
                if (cost == null) {
                    continue;
                }
                if (groups.isEmpty()) {
                    if (Objects.equals(cost.crewGroupId, crewType.getGroupId())) {
                        return cost;
                    }
                } else if (groups.contains(cost.crewGroupId) && cost.cost > 0
                        && (result == null || cost.cost < result.cost)) {
                    result = cost;
                }
            }
        }
        return result != null ? result : new Cost();
    }

    public Cost getCrewCost(CrewType crewType) {
        return getCostFor(crewType);
    }

    public Cost getCostInfo(CrewType crewType) {
        return getCostFor(crewType);
    }

    /**
     * The cost for the crew type selected now.
     */
    public Cost getCost() {
        return getCostFor(CrewManager.getInstance().getSelectedCrewType());
    }

    /**
     * The route's points; an answer with no route has none (an empty array, never null).
     */
    public MapPoint[] getRoutePoints() {
        if (routePoints == null) {
            MapPoint[] points = new MapPoint[route != null ? route.size() : 0];
            for (int i = 0; i < points.length; i++) {
                RoutePoint point = route.get(i);
                points[i] = point != null ? new MapPoint(point.lat, point.lon) : new MapPoint();
            }
            routePoints = points;
        }
        return routePoints;
    }

    public void setRoutePoints(MapPoint[] points) {
        routePoints = points;
        if (points == null) {
            route = null;
        }
    }

    /**
     * The points of the route through all stops, in order, for drawing the line on the map.
     */
    public MapPoint[] getStopPoints() {
        return getRoutePoints();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderPreliminaryInfo)) {
            return false;
        }
        OrderPreliminaryInfo other = (OrderPreliminaryInfo) o;
        return Objects.equals(costs, other.costs) && Arrays.equals(getRoutePoints(), other.getRoutePoints());
    }

    @Override
    public int hashCode() {
        return Objects.hash(costs);
    }
}
