package com.ralvavan.utils.v4;

public final class R {
    public static final class attr {
        public static final int adInDensity=0x7f010002;
        public static final int afDefaultSrc=0x7f010000;
        public static final int afUrl=0x7f010001;
    }
    public static final class drawable {
        public static final int arrow_readmore=0x7f020080;
        public static final int background_waiting=0x7f020081;
        public static final int ic_fullscreen=0x7f020094;
        public static final int ic_launcher=0x7f020095;
        public static final int ic_pause=0x7f020096;
        public static final int ic_play=0x7f020097;
        public static final int icon=0x7f020098;
        public static final int media_control_bar_back=0x7f02009a;
        public static final int media_control_bar_strech=0x7f02009b;
        public static final int paged_indicator_dot=0x7f0200a0;
        public static final int paged_indicator_dot_normal=0x7f0200a1;
        public static final int paged_indicator_dot_selected=0x7f0200a2;
        public static final int popup_arrow_bottom=0x7f0200a4;
        public static final int popup_arrow_left=0x7f0200a5;
        public static final int popup_arrow_right=0x7f0200a6;
        public static final int popup_arrow_top=0x7f0200a7;
        public static final int popup_edges=0x7f0200a8;
        public static final int scrollbar_handle_holo_dark=0x7f0200a9;
        public static final int scrollbar_handle_horizontal=0x7f0200aa;
        public static final int scrollbar_handle_vertical=0x7f0200ab;
    }
    public static final class id {
        public static final int cancelButton=0x7f050054;
        public static final int caption=0x7f050040;
        public static final int contener=0x7f05003e;
        public static final int contener2=0x7f050048;
        public static final int fullscreen=0x7f050047;
        public static final int hdpi=0x7f050002;
        public static final int layout_progress=0x7f050043;
        public static final int ldpi=0x7f050000;
        public static final int linearLayout=0x7f050050;
        public static final int linearLayout1=0x7f05005c;
        public static final int linearLayout2=0x7f050051;
        public static final int mdpi=0x7f050001;
        public static final int mediacontroller_progress=0x7f050044;
        public static final int mediacontroller_progress2=0x7f05004a;
        public static final int notifDownloadImage=0x7f05004c;
        public static final int notifDownloadLayout=0x7f05004b;
        public static final int notifDownloadProgressBar=0x7f05004e;
        public static final int notifDownloadSubTitle=0x7f05004f;
        public static final int notifDownloadTitle=0x7f05004d;
        public static final int notifGlobalProgressBar=0x7f05005b;
        public static final int notifGlobalText=0x7f05005a;
        public static final int notifImage=0x7f050056;
        public static final int notifLayout=0x7f050055;
        public static final int notifProgressBar=0x7f050059;
        public static final int notifText=0x7f050058;
        public static final int notifTitle=0x7f050057;
        public static final int pause=0x7f05003f;
        public static final int progressBar1=0x7f050052;
        public static final int slash=0x7f050045;
        public static final int textView2=0x7f050053;
        public static final int time=0x7f050046;
        public static final int time_control=0x7f050041;
        public static final int time_current=0x7f050042;
        public static final int time_current2=0x7f050049;
        public static final int xhdpi=0x7f050003;
    }
    public static final class layout {
        public static final int media_controller=0x7f03000a;
        public static final int media_controller_recorder=0x7f03000b;
        public static final int notification_template_download=0x7f03000c;
        public static final int progress_layout=0x7f03000d;
        public static final int status_bar_progress_download_last=0x7f03000f;
        public static final int status_double_progress_download=0x7f030010;
        public static final int status_error=0x7f030011;
        public static final int status_simple=0x7f030012;
    }
    public static final class string {
        public static final int confirm_cancel=0x7f06000a;
        public static final int download_error=0x7f060002;
        public static final int download_error_cannot_resume=0x7f060003;
        public static final int download_error_device_not_found=0x7f060009;
        public static final int download_error_file_already_exists=0x7f060004;
        public static final int download_error_http_data_error=0x7f060005;
        public static final int download_error_insufficient_space=0x7f060006;
        public static final int download_error_too_many_redirects=0x7f060007;
        public static final int download_error_unhandled_http_code=0x7f060008;
        public static final int download_task_error_connection_lost=0x7f060011;
        public static final int download_task_error_no_active_connection=0x7f06000e;
        public static final int download_task_error_no_connection=0x7f06000d;
        public static final int download_task_error_no_enough_space_sdard=0x7f060010;
        public static final int download_task_error_no_space_sdard=0x7f06000f;
        public static final int download_task_label_download_finished=0x7f060013;
        public static final int download_task_label_downloading=0x7f060012;
        public static final int no=0x7f06000c;
        public static final int task_notif_pending_download=0x7f060019;
        public static final int task_notif_pending_downloads=0x7f06001a;
        public static final int unzip_task_error_cancelled=0x7f060018;
        public static final int unzip_task_error_filenotfound=0x7f060016;
        public static final int unzip_task_error_ioerror=0x7f060015;
        public static final int unzip_task_error_nospace=0x7f060014;
        public static final int unzip_task_error_ziperror=0x7f060017;
        public static final int utils_cancel=0x7f060001;
        public static final int utils_extracting=0x7f060000;
        public static final int utils_unzip_error_cancelled=0x7f06001f;
        public static final int utils_unzip_error_filenotfound=0x7f06001d;
        public static final int utils_unzip_error_ioerror=0x7f06001c;
        public static final int utils_unzip_error_nospace=0x7f06001b;
        public static final int utils_unzip_error_ziperror=0x7f06001e;
        public static final int yes=0x7f06000b;
    }
    public static final class style {
        public static final int ForceDialogThemeSelector=0x7f070002;
        public static final int NotificationText=0x7f070000;
        public static final int NotificationTitle=0x7f070001;
    }
    public static final class styleable {
        public static final int[] AsyncImageView={
			0x7f010000, 0x7f010001, 0x7f010002
		};
        public static final int AsyncImageView_adInDensity=2;
        public static final int AsyncImageView_afDefaultSrc=0;
        public static final int AsyncImageView_afUrl=1;
    }
}
