package com.pelvelor.buzz.data.networks;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The account server's API. The X-API-Key header (added by the caller's interceptor) carries the
 * same service code as the apiKey field.
 */
public interface APIService {

    @FormUrlEncoded
    @POST("api/service-code")
    Call<ResponseBody> serviceCodeApiPost(@Field("apiKey") String apiKey,
                                          @Field("networkType") String networkType);
}
