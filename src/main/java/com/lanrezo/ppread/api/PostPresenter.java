/*
 * Sends article and image uploads as multipart POSTs with session headers and reports each outcome
 * to one replaceable UploadCallback on the main thread. The outcome is tagged 0 for an article and
 * 1 for images. A reply counts as success only when JsonHttpUtils.checkSuccess returns without
 * throwing, and the exception's message becomes the failure text. A transport error is reported
 * with a fixed message instead.
 */
package com.lanrezo.ppread.api;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanrezo.ppread.net.BodyCallback;
import com.lanrezo.ppread.net.HttpClient;
import com.live.utils.JsonHttpUtils;
import com.live.utils.LogUtil;

public class PostPresenter {

	private UploadCallback listener;

	public PostPresenter(UploadCallback listener) {
		setListener(listener);
	}

	/**
	 * The listener is read at delivery time, so setting it to null after a request has started
	 * silently drops that request's result.
	 */
	private void notifySuccess(int type) {
		UploadCallback listener = getListener();
		if (listener != null) {
			listener.onSuccess(type);
		}
	}

	private void notifyFailure(int type, String message) {
		UploadCallback listener = getListener();
		if (listener != null) {
			listener.onFailure(type, message);
		}
	}

	public UploadCallback getListener() {
		return listener;
	}

	public void setListener(UploadCallback listener) {
		this.listener = listener;
	}

	/**
	 * Title and desc are sent as the form fields title and content beside the files; a null or
	 * empty file list still posts both fields.
	 */
	public void uploadArticle(String title, String desc, List<File> upfiles) {
		Map<String, String> data = new HashMap<>();
		data.put("title", title);
		data.put("content", desc);
		HttpClient.postMultipart(true, "http://203.0.113.10:8309/article/api/article/appCheckIn", data, "files", upfiles, new BodyCallback() {

			@Override
			public void onSuccess(String response) {
				LogUtil.logError("上传文章", response);
				try {
					JsonHttpUtils.checkSuccess(response);
					notifySuccess(0);
				} catch (Exception e) {
					notifyFailure(0, e.getMessage());
				}
			}

			@Override
			public void onError(IOException e) {
				LogUtil.logError("上传文章", e.getMessage());
				notifyFailure(0, "网络开小差了");
			}

		});

	}

	public void uploadImages(List<File> upfiles) {
		HttpClient.postMultipart(true, "http://203.0.113.10:8309/article/api/article/imageUpload", null, "files", upfiles, new BodyCallback() {

			@Override
			public void onSuccess(String response) {
				LogUtil.logError("上传图片", response);
				try {
					JsonHttpUtils.checkSuccess(response);
					notifySuccess(1);
				} catch (Exception e) {
					notifyFailure(1, e.getMessage());
				}
			}

			@Override
			public void onError(IOException e) {
				LogUtil.logError("上传图片", e.getMessage());
				notifyFailure(1, "网络开小差了");
			}

		});
	}

	public interface UploadCallback {

		void onSuccess(int type);

		void onFailure(int type, String message);
	}

}
