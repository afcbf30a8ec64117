/*
 * WebService is a Retrofit interface in which every call is a form-encoded POST to iot.php,
 * resolved against the base URL of the Retrofit instance that creates it. The caller's cmd value
 * picks the server operation, and each reply is parsed into the same WebBean shape. Each call
 * returns an RxJava Observable, so the request is sent only when it is subscribed to. The string
 * in each @Field annotation is the key sent on the wire, so changing it changes the request, while
 * renaming a Java parameter does not.
 */
package com.melvitro.admin.cloud_ctrl;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * add_device is overloaded: the second form also sends dev_sn and dev_pw. register and
 * forget_password send the same five fields, so only cmd tells them apart. login adds a client
 * field to the phone and password that get_user_info sends. The device calls authenticate with
 * ctrl_id and ctrl_id_pw, except modify_device_pdata, which sends dev_id with dev_pw.
 */
public interface WebService {
    //发送短信
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> send_sms(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("event") String event
    );
    //登录
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> login(
           @Field("cmd") String cmd,
           @Field("client") String client,
           @Field("phone") String phone,
           @Field("password") String password
    );
    //添加设备
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> add_device(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("ctrl_id") String ctrl_id,
            @Field("ctrl_id_pw") String ctrl_id_pw,
            @Field("name") String name,
            @Field("pw") String pw,
            @Field("id_pre") String id_pre
    );
    //添加设备
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> add_device(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("ctrl_id") String ctrl_id,
            @Field("ctrl_id_pw") String ctrl_id_pw,
            @Field("name") String name,
            @Field("pw") String pw,
            @Field("id_pre") String id_pre,
            @Field("dev_sn") String dev_sn,
            @Field("dev_pw") String dev_pw
    );
    //删除设备
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> del_device(
           @Field("cmd") String cmd,
           @Field("dev_id") String dev_id,
           @Field("ctrl_id") String ctrl_id,
           @Field("ctrl_id_pw") String ctrl_id_pw
    );
    //修改设备信息
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> modify_device(
            @Field("cmd") String cmd,
            @Field("id") String id,
            @Field("name") String name,
            @Field("pw") String pw,
            @Field("w_on") String w_on,
            @Field("w_off") String w_off,
            @Field("retain") String retain,
            @Field("id_pre") String id_pre,
            @Field("ctrl_id") String ctrl_id,
            @Field("ctrl_id_pw") String ctrl_id_pw
    );
    //获取设备信息
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> get_device_info(
            @Field("cmd") String cmd,
            @Field("ctrl_id") String ctrl_id,
            @Field("ctrl_id_pw") String ctrl_id_pw
    );
    //获取用户信息
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> get_user_info(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("password") String password
    );
    //修改设备状态
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> modify_device_pdata(
            @Field("cmd") String cmd,
            @Field("dev_id") String dev_id,
            @Field("pdata") String pdata,
            @Field("dev_pw") String dev_pw
    );
    //注册
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> register(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("password") String password,
            @Field("password1") String password1,
            @Field("sms") String sms
    );
    //修改设备控制密码
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> modify_control_pw(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("ctrl_pw") String ctrl_pw,
            @Field("password") String password
    );
    //修改登录密码
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> modify_login_pw(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("old_pw") String old_pw,
            @Field("new_pw") String new_pw
    );
    //忘记密码
    @FormUrlEncoded
    @POST("iot.php")
    Observable<WebBean> forget_password(
            @Field("cmd") String cmd,
            @Field("phone") String phone,
            @Field("password") String password,
            @Field("password1") String password1,
            @Field("sms") String sms
    );
}
