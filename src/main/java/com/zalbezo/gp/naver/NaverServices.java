/*
 * Lazily created single instance that sets up the NNGLink module from three string resources and
 * opens its home screen for an activity.
 */
package com.zalbezo.gp.naver;

import android.app.Activity;

import com.zalbezo.gp.utils.MResource;
import com.navercorp.nng.android.sdk.NNGLink;

public class NaverServices {

    /**
     * volatile lets threads doing the first, unlocked null check see the instance written inside
     * the lock.
     */
    private static volatile NaverServices instance;

    // 避免外部直接创建对象
    private NaverServices() {
    }

    // 提供全局唯一的访问点
    public static NaverServices getInstance() {
        if (instance == null) {
            synchronized (NaverServices.class) {
                if (instance == null) {
                    instance = new NaverServices();
                }
            }
        }
        return instance;
    }


    public void init(Activity activity) {
        try {
            String loungeId = activity.getString(MResource.getIdByName(activity
                    , "string", "naver_lounge_id"));
            String clientId = activity.getString(MResource.getIdByName(activity,
                    "string", "naver_client_id"));
            String clientSecret = activity.getString(MResource.getIdByName(activity,
                    "string", "naver_client_secert"));
            // All three strings are read before this call, so a failure on any of them skips setup
            // entirely. The exception is only printed.
            NNGLink.initModule(activity, loungeId, clientId, clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openHome(Activity activity) {
        NNGLink.startHome(activity);
    }

}
