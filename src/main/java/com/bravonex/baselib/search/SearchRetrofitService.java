package com.bravonex.baselib.search;

import io.a.o;

import retrofit2.c.f_2;
import retrofit2.c.s;
import retrofit2.c.t;

public interface SearchRetrofitService {

  /**
   * The path segment "autocompelete" is kept as the server route uses it.
   */
  @f_2(a = "v1/sticker/autocompelete/{keyword}")
  o<AutoCompleteResponse> getAutoComplete(@s(a = "keyword") String keyword);

  @f_2(a = "v1/sticker/search/{keyword}")
  o<SearchResults> getSearchResult(@s(a = "keyword") String keyword);

  /**
   * locale is sent as a query parameter; the other two send the keyword in the path.
   */
  @f_2(a = "v2/sticker/labels")
  o<SearchLabelsResponse> getSearchLabels(@t(a = "locale") String locale);
}
