package it.ralvanex.ca.driver.sellatec2.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A page of a Sellatec 2 search (users, certs): its elements and the next page to ask, -1 after the last. */
public class SearchResult<T> implements Serializable {

    private List<T> elements = new ArrayList<T>();
    private int nextPage = -1;

    public List<T> getElements() {
        return elements;
    }

    public int getNextPage() {
        return nextPage;
    }
}
