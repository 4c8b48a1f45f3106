// Stand-in for the maker's test categories (com.atlassian.test.categories), which can't be had
// here: a JUnit category marker.
package com.atlassian.test.categories;

public interface OnDemandAcceptanceTest
{
}
