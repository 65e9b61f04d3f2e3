package com.cyvitec.Sazan.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The interests graph as it loads from its asset. */
@RunWith(RobolectricTestRunner.class)
public class InterestsGraphTest {
    @Test
    public void aCategoryHasItsScaleValuesAndTheCategoriesItLinksTo() {
        InterestsGraph graph = InterestsGraph.instance(RuntimeEnvironment.getApplication());

        InterestsGraph.NodeData sport = graph.get("sport");
        // The node values are compared as boxed Integers, so the fields must stay ints.
        assertEquals(Arrays.asList(1, -1, 0), Arrays.asList(sport.extraversion, sport.neuroticism, sport.psychoticism));
        assertEquals(Collections.singletonList("travel"), sport.links);
        assertEquals(Collections.emptyList(), graph.get("travel").links);
        // An unknown category gives null, not an empty node.
        assertNull(graph.get("gardening"));
    }
}
