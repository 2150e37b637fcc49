// Stand-in for the platform's SchemeFilterColumn: a field of a filter scheme with the ways it may be compared.
// The stand-in offers none; the runner's filter line gives the range.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;

public class SchemeFilterColumn extends FilterColumn {
    private final List<CompareType> compareTypes = new ArrayList<>();

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
