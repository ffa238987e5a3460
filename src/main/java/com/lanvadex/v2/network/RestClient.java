/*
 * Declares the newer server endpoints as a Retrofit interface. Retrofit generates the
 * implementation, turning each annotated method into one HTTP request whose response body is
 * converted into the declared return type. Because the methods return values directly, each call
 * runs synchronously and blocks the calling thread.
 */
package com.lanvadex.v2.network;

import com.lanvadex.v2.object.Conversation;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.DirectoryResult;
import com.lanvadex.v2.object.Institution;
import com.lanvadex.v2.object.LoginResult;
import com.lanvadex.v2.object.RegisterResult;
import com.lanvadex.v2.object.ResendActivationResult;
import com.lanvadex.v2.object.Role;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface RestClient
{
    /**
     * Form-encoded POST: email and password travel as fields in the request body, not in the URL.
     */
    @NotNull
    @POST("/v3/auth/login")
    @FormUrlEncoded
    LoginResult login(@Field("email") String email,
                      @Field("password") String password);

    @GET("/v2/role/all")
    @NotNull
    List<Role> roles();

    @GET("/v2/department/all")
    @NotNull
    List<Department> departments();

    @GET("/v2/institution/all")
    @NotNull
    List<Institution> institutions();

    @GET ("/v2/conversation")
    @NotNull
    List<Conversation> conversations();

    @NotNull
    @POST("/v2/register")
    @FormUrlEncoded
    RegisterResult register(@Field("first_name") String fName,
                            @Field("last_name") String lName,
                            @Field("email") String email, @Field("password") String password,
                            @Field("institution_id") String institutionId,
                            @Field("department_id") String departmentId,
                            @Field("role_id") String roleId);

    /**
     * Although this is a POST, jid is sent as a URL query parameter rather than as a form field.
     */
    @POST("/v2/auth/resend_activation/")
    ResendActivationResult resendActivation(@Query("jid") String jid);

    @GET("/v2/user/directory/")
    DirectoryResult directory();
}
