/*
 * Hosts a web page inside a fragment: the page URL and optional toolbar title come from the
 * arguments bundle, and a configured WebView loads the page. A chrome client turns the page's
 * file-input accept type into image picker options and stores the page's upload callback.
 * onActivityResult later answers that callback with the chosen file. A web client keeps a
 * load-failed flag that decides whether the loading mask is hidden when a page finishes. The page
 * is given a JavaScript interface at setup, which is released and removed in onDestroy before the
 * WebView is destroyed.
 */
package com.daldeno.blecare.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.App;
import com.daldeno.blecare.GlideLoader;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.http.WebAuthInterface;
import com.daldeno.blecare.util.FileUtils;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.Strings;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageSelector;

import java.io.File;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * An implementation of Fragment that load a URL
 */
public class WebViewFragment extends BaseFragment {

  public static final String TAG = "WebViewFragment";
  public static final String INTENT_URL = "url";
  public static final String INTENT_TITLE = "title";

  private static final String AUTH_INTERFACE_NAME = "Android";
  private static final int INPUT_IMAGE_SELECT = 1003;

  /**
   * Exposed to page scripts under the name "Android"; created after the WebView is configured and
   * released in onDestroy.
   */
  private WebAuthInterface mAuthInterface;
  private boolean mSuccess;
  /**
   * Raw type because it holds either a ValueCallback<Uri[]> from onShowFileChooser or a
   * ValueCallback<Uri> from openFileChooser; null means no file request is pending.
   */
  private ValueCallback mUriValueCallback;

  // ==================================================
  /* Fragment lifecycle override */
  // ==================================================
  @Override protected int getLayoutId() {
    return R.layout.activity_web_view;
  }

  @Override public String getSimpleName() {
    return TAG;
  }

  /**
   * Use this factory rather than the constructor, because onSetupFragment reads the title and URL
   * from the arguments bundle it builds.
   */
  public static WebViewFragment newInstance(String title, String url) {
    Bundle bundle = new Bundle();
    bundle.putString(INTENT_URL, url);
    bundle.putString(INTENT_TITLE, title);
    WebViewFragment fragment = new WebViewFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override protected void onSetupFragment(View parentView, Bundle savedInstanceState) {
    // An empty or missing title skips the toolbar entirely, so setupToolbar runs only when a title
    // is present and attachToolbar succeeds.
    String title = getArguments().getString(INTENT_TITLE);
    if (!Strings.isEmpty(title)) {
      if (attachToolbar(parentView, title, getCompatColor(R.color.colorPrimary), true)) {
        setupToolbar();
      }
    }

    mFramelayout = $(parentView, R.id.web_main);
    selectLayout = $(parentView, R.id.select_layout);
    parentLayout = $(parentView, R.id.web_parent);
    mWebView = $(parentView, R.id.webview);
    maskLayout = $(parentView, R.id.web_mask);

    // 设置WebView属性，能够执行Javascript脚本
    WebSettings settings = mWebView.getSettings();
    settings.setSavePassword(false); // disable password saving
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false); // 禁止访问文件
    settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache-control决定是否从网络上取数据

    // remove unsafe javascript interfaces
    mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
    mWebView.removeJavascriptInterface("accessibility");
    mWebView.removeJavascriptInterface("accessibilityTraversal");

    // 设置Web视图
    mWebView.setOnKeyListener((v, keyCode, event) -> {
      // Acting only on ACTION_UP keeps one key press from stepping back twice. Returning false
      // when there is no page history lets the host handle Back normally.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        if (mWebView.canGoBack()) {
          mWebView.goBack();
          return true;
        }
      }

      return false;
    });

    mWebView.setWebChromeClient(new WebChromeClient() {
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Titles can arrive after the fragment is detached, when getActivity() would be unusable,
        // so they are applied only while the fragment is added.
        if (isAdded()) {
          getActivity().setTitle(title);
        }
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        boolean isPng = false;
        String[] imageSize = null;
        // A "png" accept type turns cropping off. Otherwise the first type may encode a crop size:
        // for "image/300x200.jpg" the text between "/" and the first "." is "300x200", which
        // splits into ["300","200"]. Both parts start with a digit, so they become imageSize.
        if (fileChooserParams.getAcceptTypes().length > 0) {
          for (String type : fileChooserParams.getAcceptTypes()) {
            if (type.contains("png")) {
              isPng = true;
              break;
            }
          }
          if (!isPng) {
            String acceptType = fileChooserParams.getAcceptTypes()[0];
            int end = acceptType.contains(".") ? acceptType.indexOf(".") : acceptType.length();
            String[] sizes = acceptType.substring(acceptType.indexOf("/") + 1, end).toLowerCase().split("x");
            if (sizes.length == 2 && Character.isDigit(sizes[0].charAt(0)) && Character.isDigit(sizes[1].charAt(0))) {
              imageSize = sizes;
            }
          }
        }

        openFileChooserLocal(filePathCallback, isPng, imageSize);
        // Returning true tells the WebView that the app now owns filePathCallback and will answer
        // it.
        return true;
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Same size parsing as onShowFileChooser, but on the single accept type this older
        // callback receives.
        int end = acceptType.contains(".") ? acceptType.indexOf(".") : acceptType.length();
        String[] sizes = acceptType.substring(acceptType.indexOf("/") + 1, end).toLowerCase().split("x");
        String[] imageSize = null;
        if (sizes.length == 2 && Character.isDigit(sizes[0].charAt(0)) && Character.isDigit(sizes[1].charAt(0))) {
          imageSize = sizes;
        }

        openFileChooserLocal(uploadMsg, acceptType.contains("png"), imageSize);
      }

      private void openFileChooserLocal(ValueCallback callback, boolean isPng, String[] imageSize) {
        // A still-pending callback is answered with null before it is replaced, so the page's
        // earlier file request is cancelled rather than left waiting.
        if (mUriValueCallback != null) {
          mUriValueCallback.onReceiveValue(null);
        }
        mUriValueCallback = callback;

        ImageConfig.Builder builder = new ImageConfig.Builder(new GlideLoader())
                .steepToolBarColor(getResources().getColor(R.color.colorPrimary))
                .titleBgColor(getResources().getColor(R.color.colorPrimary))
                .titleSubmitTextColor(getResources().getColor(R.color.white))
                .titleTextColor(getResources().getColor(R.color.white))
                .singleSelect()
                .showCamera()
                .filePath("/blecare/pictures");

        // crop it when not png
        if (!isPng) {
          // Without a parsed size the picker uses default cropping. With one, width and height are
          // passed to crop twice, e.g. crop(300, 200, 300, 200).
          if (imageSize == null) {
            builder.crop();
          } else {
            float width = Integer.parseInt(imageSize[0]);
            float height = Integer.parseInt(imageSize[1]);
            builder.crop((int) width, (int) height, (int) width, (int) height);
          }
        }

        ImageSelector.open(WebViewFragment.this, builder.build());
      }
    });

    mWebView.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Return true this to indicate that the URL has been handled by the host application and Android's web engine should do nothing
        if (url != null && url.startsWith("http")) {
          // the page's bridge is for the app's own server; other sites open in the phone's browser
          if (!url.startsWith(App.get().getUrl())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
          }
          view.loadUrl(url);
        } else {
          return false;
        }
        return false;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reset on every page start, so an error from an earlier page cannot keep the mask up on
        // the next one.
        mLoadFailed = false;
      }

      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The mask stays visible when an error was recorded during this load.
        if (!mLoadFailed) endMask();
      }

      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // While mSuccess is true, errors are ignored and do not block endMask.
        if (mSuccess) return;
        mLoadFailed = true;
      }

      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        if (mSuccess) {
          return;
        }
        mLoadFailed = true;
      }
    });

    mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      try {
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDescription(contentDisposition).setMimeType(mimetype).setTitle("正在下载")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "");
        downloadManager.enqueue(request);
      } catch (Exception e) {
        e.printStackTrace();
        UiUtils.showToast("无法下载");
      }
    });

    // Subclasses can override onWebViewInit to load something other than the argument URL.
    onWebViewInit();
    mAuthInterface = new WebAuthInterface(getActivity(), mWebView);
    mWebView.addJavascriptInterface(mAuthInterface, AUTH_INTERFACE_NAME);
  }

  protected void onWebViewInit() {
    String url = getArguments().getString(INTENT_URL);
    if (!Strings.isEmpty(url)) {
      mWebView.loadUrl(url);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful ImageSelector result with data is used. Any other result, including a
    // cancel, falls to the else branch, which answers a pending page callback with null.
    if (resultCode == Activity.RESULT_OK && data != null && requestCode == ImageSelector.IMAGE_REQUEST_CODE) {
      List<String> pathList = data.getStringArrayListExtra("select_result");
      // The picker is opened with singleSelect, so the first path is the chosen image.
      File file = new File(pathList.get(0));

      if (mUriValueCallback == null) {
        // Integer kilobytes: a 600,000-byte file gives 585, which is over 500 and is compressed
        // first. A 400,000-byte file gives 390 and is passed on as is.
        if (file.length() / 1024 > 500) {
          // 先进行压缩

          Luban.get(getContext()).load(file).putGear(3).setCompressListener(new OnCompressListener() {
            private MaterialDialog mMaterialDialog;

            @Override public void onStart() {
              // The dialog spans the compression and is dismissed on both success and error.
              mMaterialDialog = UiUtils.getLoadingDialog(getContext(), "正在处理图片");
              mMaterialDialog.show();
            }

            @Override public void onSuccess(File file) {
              if (mMaterialDialog != null) {
                mMaterialDialog.dismiss();
              }
              uploadImage(file);
            }

            @Override public void onError(Throwable e) {
              if (mMaterialDialog != null) {
                mMaterialDialog.dismiss();
              }
            }
          }).launch();
        } else {
          uploadImage(file);
        }
      } else {
        Uri result = Uri.fromFile(file);
        // The file is re-resolved through FileUtils.getPath. An empty result answers the page with
        // null and clears the callback so a later chooser starts fresh.
        String path = FileUtils.getPath(getContext(), result);
        if (Strings.isEmpty(path)) {
          mUriValueCallback.onReceiveValue(null);
          mUriValueCallback = null;
          return;
        }
        result = Uri.fromFile(new File(path));
        // From Lollipop the stored callback came from onShowFileChooser and expects Uri[]. Before
        // that it came from openFileChooser and expects a single Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mUriValueCallback.onReceiveValue(new Uri[]{result});
        } else {
          mUriValueCallback.onReceiveValue(result);
        }
        // Cleared after answering, so openFileChooserLocal will not answer it a second time with
        // null.
        mUriValueCallback = null;
      }
    } else {
      if (mUriValueCallback != null) {
        mUriValueCallback.onReceiveValue(null);
        mUriValueCallback = null;
      }
    }
  }

  // ==================================================
  /* Public method */
  // ==================================================
  protected void setupToolbar() {
  }

  /**
   * Keeps content above the soft keyboard. With screenHeight 1920 and a visible height of 1100,
   * parentLayout scrolls up by 820 and isMove is set. Once the visible area grows past
   * parentLayout's height again, the layout scrolls back to 0.
   */
  protected void onScroll(int screenHeight) {
    Rect r = new Rect();//用来存储屏幕的大小缓存
    //获取当前界面可视部分
    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
    //获取屏幕的高缓存
    int bh = r.bottom - r.top;
    // isMove makes the scroll-back run only after an upward shift.
    if (bh > parentLayout.getHeight() && isMove) {
      //变大，往回滚动
      parentLayout.scrollTo(0, 0);
      isMove = false;
    }
    if (bh < screenHeight) {
      //变小，界面滚动
      parentLayout.scrollTo(0, screenHeight - bh);
      isMove = true;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // The interface is released and unregistered before the WebView is destroyed. The field is
    // then nulled, so code that runs after onDestroy must check mWebView for null.
    if (mAuthInterface != null) {
      mAuthInterface.release();
    }

    if (mWebView != null) {
      mWebView.removeJavascriptInterface(AUTH_INTERFACE_NAME);
      mWebView.removeAllViews();
      mWebView.clearCache(true);
      mWebView.clearHistory();
      mWebView.destroy();
    }
    mWebView = null;
  }

  // ==================================================
  /* Private method */
  // ==================================================
  private void uploadImage(File file) {
  }

  protected void startMask() {
    // Clearing the listener leaves the visible mask without a click action of its own.
    maskLayout.setOnClickListener(null);
    maskLayout.setVisibility(View.VISIBLE);
  }

  protected void endMask() {
    maskLayout.setVisibility(View.INVISIBLE);
  }

  public static final String APP_CACAHE_DIRNAME = "/cache";
  public FrameLayout mFramelayout;
  public FrameLayout selectLayout;
  protected FrameLayout parentLayout;
  protected WebView mWebView;
  protected FrameLayout maskLayout;
  /**
   * Starts at -1.
   */
  private int mLastMaskState = -1;
  private boolean isMove = false;
  /**
   * Set by the WebViewClient error callbacks and checked in onPageFinished to decide whether
   * endMask runs.
   */
  private boolean mLoadFailed;

}
