package galnofen.android.tapjoy;

public final class R {
  public static final class styleable {
    /** Attributes that can be used with a AdsAttrs.
       <p>Includes the following attributes:</p>
       <table>
       <colgroup align="left" />
       <colgroup align="left" />
       <tr><th>Attribute</th><th>Description</th></tr>
       <tr><td><code>{@link #AdsAttrs_adSize adSize}</code></td><td></td></tr>
       <tr><td><code>{@link #AdsAttrs_adSizes adSizes}</code></td><td></td></tr>
       <tr><td><code>{@link #AdsAttrs_adUnitId adUnitId}</code></td><td></td></tr>
       </table>
       @see #AdsAttrs_adSize
       @see #AdsAttrs_adSizes
       @see #AdsAttrs_adUnitId
     */
    public static final int[] AdsAttrs = {
      0x7f01001f, 0x7f010020, 0x7f010021
    };
    /**
      <p>This symbol is the offset where the {@link galnofen.android.tapjoy.R.attr#adSize}
      attribute's value can be found in the {@link #AdsAttrs} array.
     */
    public static final int AdsAttrs_adSize = 0;
    /**
      <p>This symbol is the offset where the {@link galnofen.android.tapjoy.R.attr#adSizes}
      attribute's value can be found in the {@link #AdsAttrs} array.
     */
    public static final int AdsAttrs_adSizes = 1;
    /**
      <p>This symbol is the offset where the {@link galnofen.android.tapjoy.R.attr#adUnitId}
      attribute's value can be found in the {@link #AdsAttrs} array.
     */
    public static final int AdsAttrs_adUnitId = 2;
    /** Attributes that can be used with a LoadingImageView.
       <p>Includes the following attributes:</p>
       <table>
       <colgroup align="left" />
       <colgroup align="left" />
       <tr><th>Attribute</th><th>Description</th></tr>
       <tr><td><code>{@link #LoadingImageView_circleCrop circleCrop}</code></td><td></td></tr>
       <tr><td><code>{@link #LoadingImageView_imageAspectRatio imageAspectRatio}</code></td><td></td></tr>
       <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust imageAspectRatioAdjust}</code></td><td></td></tr>
       </table>
       @see #LoadingImageView_circleCrop
       @see #LoadingImageView_imageAspectRatio
       @see #LoadingImageView_imageAspectRatioAdjust
     */
    public static final int[] LoadingImageView = {
      0x7f01009c, 0x7f01009d, 0x7f01009e
    };
    /**
      <p>This symbol is the offset where the {@link galnofen.android.tapjoy.R.attr#circleCrop}
      attribute's value can be found in the {@link #LoadingImageView} array.
     */
    public static final int LoadingImageView_circleCrop = 2;
    /**
      <p>This symbol is the offset where the {@link galnofen.android.tapjoy.R.attr#imageAspectRatio}
      attribute's value can be found in the {@link #LoadingImageView} array.
     */
    public static final int LoadingImageView_imageAspectRatio = 1;
    /**
      <p>This symbol is the offset where the {@link galnofen.android.tapjoy.R.attr#imageAspectRatioAdjust}
      attribute's value can be found in the {@link #LoadingImageView} array.
     */
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
  };
  public static final class style {
    public static final int Theme_IAPTheme=0x7f0a011a;
  };
  public static final class string {
    public static final int accept=0x7f0600c8;
    public static final int auth_google_play_services_client_facebook_display_name=0x7f0600cb;
    public static final int auth_google_play_services_client_google_display_name=0x7f0600cc;
    public static final int common_google_play_services_unknown_issue=0x7f060035;
    public static final int create_calendar_message=0x7f0600ce;
    public static final int create_calendar_title=0x7f0600cf;
    public static final int decline=0x7f0600d0;
    public static final int store_picture_message=0x7f0600d1;
    public static final int store_picture_title=0x7f0600d2;
  };
  public static final class integer {
    public static final int google_play_services_version=0x7f0b0005;
  };
  public static final class id {
    public static final int adjust_height=0x7f0d0032;
    public static final int adjust_width=0x7f0d0033;
    public static final int none=0x7f0d0010;
  };
  public static final class attr {
    public static final int adSize=0x7f01001f;
    public static final int adSizes=0x7f010020;
    public static final int adUnitId=0x7f010021;
    public static final int circleCrop=0x7f01009e;
    public static final int imageAspectRatio=0x7f01009d;
    public static final int imageAspectRatioAdjust=0x7f01009c;
  }
}
