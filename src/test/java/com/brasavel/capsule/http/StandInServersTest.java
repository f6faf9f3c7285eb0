package com.brasavel.capsule.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.standin.ObjectStoreStandIn;
import com.lidroid.xutils.exception.HttpException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * SWHttpApi through the real BaseApi against the backend stand-in at the API host, and an avatar
 * upload through FileApi into the object store stand-in at the file host.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;
    private ObjectStoreStandIn store;

    private interface Call {
        void send(BaseApi.Callback callback);
    }

    /** What a screen's callback is given; the file too, for downloads. */
    private static class Result extends BaseApi.SampleCallback {
        boolean done;
        boolean success;
        ReturnBean<?> bean;
        Object file;

        @Override
        public void onSuccess(Object result, ApiEnum api, Object tag) {
            if (api == ApiEnum.DOWNLOAD_FILE) {
                file = result;
                done = true;
            } else {
                super.onSuccess(result, api, tag);
            }
        }

        @Override
        public void onFailure(HttpException error, ApiEnum api, Object tag) {
            file = error;
            super.onFailure(error, api, tag);
        }

        @Override
        public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
            this.done = true;
            this.success = success;
            this.bean = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // the backend where App.REAL_API_HOST is pointed, the object store where the file_host setting points
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = backend.getBaseUrl();
        store = World.fileHost(tmp.newFolder("store"));
    }

    @After
    public void tearDown() {
        backend.stop();
        store.stop();
    }

    private static Result call(Call call) throws InterruptedException {
        Result result = new Result();
        call.send(result);
        long end = System.currentTimeMillis() + 15000;
        while (!result.done && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply", result.done);
        return result;
    }

    /** Registers with the check code the server sent and signs in: the member's id. */
    private long signUp(final String mobile, final String password) throws InterruptedException {
        call(cb -> SWHttpApi.getCheckCode(cb, mobile, 0));
        assertTrue(call(cb -> SWHttpApi.register(cb, mobile, "Mum", mobile, password, backend.checkCode(mobile))).success);
        Result login = call(cb -> SWHttpApi.oauth2TokenLogin(cb, "app", "secret", mobile, password, "1.0", "en", "GMT+07:00", 1));
        assertTrue(login.success);
        return ((Oauth2LoginBean) login.bean.getObject()).getMemberId();
    }

    @Test
    public void registeredMemberSignsInAndSeesTheWatchTheyBound() throws Exception {
        final long memberId = signUp("0812345678", "secret");
        assertEquals(BackendStandIn.REGISTERED,
                call(cb -> SWHttpApi.register(cb, "0812345678", "Dad", "0812345678", "x", "000000")).bean.getCode());
        assertFalse(call(cb -> SWHttpApi.oauth2TokenLogin(cb, "app", "secret", "0812345678", "wrong", "1.0", "en", "GMT", 1)).success);

        final String imei = "860000000000001";
        backend.addWatch(imei, "15");
        assertEquals(BackendStandIn.NO_ADMIN, call(cb -> SWHttpApi.hasAdmin(cb, imei)).bean.getCode());
        call(cb -> SWHttpApi.getRegistCode(cb, imei));
        final Result bound = call(cb -> SWHttpApi.boundDevice(cb, String.valueOf(memberId), imei, backend.registCode(imei), "4321", "0899999999"));
        assertTrue(bound.success);

        List<?> holders = (List<?>) call(cb -> SWHttpApi.getHolderList(cb, memberId)).bean.getObject();
        assertEquals(1, holders.size());
        HolderBean holder = (HolderBean) holders.get(0);
        assertEquals(imei, holder.getImei());
        assertEquals(Long.parseLong((String) bound.bean.getObject()), holder.getHolderId());
        assertEquals(1, holder.getIsAdmin());
    }

    @Test
    public void volumeScheduleIsListedAndAnOverlappingOneAnswers40104() throws Exception {
        final long memberId = signUp("0811111111", "pw");
        backend.addWatch("860000000000002", "21");
        call(cb -> SWHttpApi.getRegistCode(cb, "860000000000002"));
        final long holderId = Long.parseLong((String) call(cb -> SWHttpApi.boundDevice(cb, String.valueOf(memberId),
                "860000000000002", backend.registCode("860000000000002"), "1", "0890000000")).bean.getObject());

        final VolumeInfoBean morning = volume("08:00", "10:00", "1111100");
        assertTrue(call(cb -> SWHttpApi.createHolderVolume(cb, memberId, holderId, morning)).success);
        List<?> list = (List<?>) call(cb -> SWHttpApi.holderVolumeGet(cb, holderId)).bean.getObject();
        assertEquals(1, list.size());
        assertEquals("08:00", ((VolumeInfoBean) list.get(0)).getStartTime());

        final VolumeInfoBean clash = volume("09:30", "11:00", "0000100");
        assertEquals("40104", call(cb -> SWHttpApi.createHolderVolume(cb, memberId, holderId, clash)).bean.getCode());
        final VolumeInfoBean weekend = volume("09:30", "11:00", "0000011");
        assertTrue(call(cb -> SWHttpApi.createHolderVolume(cb, memberId, holderId, weekend)).success);
    }

    private static VolumeInfoBean volume(String start, String end, String days) {
        VolumeInfoBean volume = new VolumeInfoBean();
        volume.setStartTime(start);
        volume.setEndTime(end);
        volume.setRepeatExpression(days);
        volume.setStatus(true);
        return volume;
    }

    @Test
    public void avatarSavedWithTheProfileDownloadsAsTheSameBytes() throws Exception {
        final long memberId = signUp("0822222222", "pw");
        final byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        final File avatar = tmp.newFile("me.png");
        Files.write(avatar.toPath(), picture);

        assertTrue(call(cb -> SWHttpApi.updateUserInfo(cb, memberId, "Mum", "0822222222", avatar.getPath())).success);
        final String url = backend.lastParams("member/update").get("fullAvatar");
        assertTrue(url, url.startsWith(App.REAL_FILE_HOST + App.appContext.getString(R.string.file_bucket) + "/avatar/") && url.endsWith(".png"));
        Oauth2LoginBean me = (Oauth2LoginBean) call(cb -> SWHttpApi.getUserInfo(cb, memberId)).bean.getObject();
        assertEquals(url, me.getAvatar());

        final File copy = new File(tmp.getRoot(), "copy.png");
        Result download = call(cb -> FileApi.downloadFile(cb, url, copy.getPath()));
        assertTrue(String.valueOf(download.file), download.file instanceof File);
        assertArrayEquals(picture, Files.readAllBytes(copy.toPath()));
    }
}
