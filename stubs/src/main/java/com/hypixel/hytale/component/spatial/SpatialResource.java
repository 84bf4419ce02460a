// Stand-in for the game server's entity store: a resource that finds entries near a point.
package com.hypixel.hytale.component.spatial;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

public class SpatialResource<T, ECS_TYPE> {
    private static final ThreadLocal<List<?>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);
    private final SpatialStructure<T> spatialStructure;

    public SpatialResource(SpatialStructure<T> spatialStructure) {
        this.spatialStructure = spatialStructure;
    }

    public SpatialStructure<T> getSpatialStructure() { return spatialStructure; }

    /** The calling thread's list, emptied. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getThreadLocalReferenceList() {
        List<T> list = (List<T>) REFERENCE_LIST.get();
        list.clear();
        return list;
    }

    public interface SpatialStructure<T> {
        /** Adds the entries within radius of point to results. */
        void collect(Vector3d point, double radius, List<T> results);
    }
}
