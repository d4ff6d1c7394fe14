/*
 * A page of identifiable items together with the cursor that leads to the next page.
 */
package com.brivivel.android.app.data;

import java.util.List;

/**
 * One page of a server stream. The cursor "0" marks the last page.
 */
public interface Streamable<I extends Identifiable> {
    String getCursor();

    List<I> getItems();
}
