package com.example.entregaoracullos10;

/**
 * R class, which contains all resource IDs.
 */
public final class R {
  private R() {}

  public static final class array {
    public static int cancel_reasons_array=0x7f030000;
    public static int delivery_executed=0x7f030004;
    public static int function_or_kinship_array=0x7f030005;
    public static int non_executed_reason=0x7f030006;

    private array() {}
  }

  public static final class color {
    public static int button_primary_bg=0x7f060029;
    public static int button_primary_text=0x7f06002a;
    public static int camGrey=0x7f06002d;
    public static int colorAccent=0x7f060032;
    public static int colorPrimary=0x7f060033;
    public static int colorPrimaryDark=0x7f060034;
    public static int dsBackground=0x7f060068;
    public static int dsBorder=0x7f060069;
    public static int dsError=0x7f06006a;
    public static int dsErrorSoft=0x7f06006b;
    public static int dsInfo=0x7f06006c;
    public static int dsInfoBorder=0x7f06006d;
    public static int dsInfoPill=0x7f06006e;
    public static int dsInfoSoft=0x7f06006f;
    public static int dsNeutral=0x7f060070;
    public static int dsNeutralSoft=0x7f060071;
    public static int dsNeutralText=0x7f060072;
    public static int dsPending=0x7f060073;
    public static int dsPendingSoft=0x7f060074;
    public static int dsSuccess=0x7f060075;
    public static int dsSuccessSoft=0x7f060076;
    public static int dsSurface=0x7f060077;
    public static int dsTextPrimary=0x7f060078;
    public static int dsTextSecondary=0x7f060079;
    public static int ic_launcher_background=0x7f060082;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin=0x7f070051;
    public static int activity_vertical_margin=0x7f070052;
    public static int fab_margin=0x7f07009c;
    public static int nav_header_height=0x7f070312;
    public static int nav_header_vertical_spacing=0x7f070313;

    private dimen() {}
  }

  public static final class drawable {
    public static int dashed_outline=0x7f080083;
    public static int driver_avatar_background=0x7f080089;
    public static int ic_add=0x7f08008a;
    public static int ic_arrival=0x7f08008b;
    public static int ic_camera=0x7f080093;
    public static int ic_cancel=0x7f080094;
    public static int ic_document=0x7f08009a;
    public static int ic_document_done=0x7f08009b;
    public static int ic_document_pending=0x7f08009c;
    public static int ic_end=0x7f08009d;
    public static int ic_finish=0x7f08009f;
    public static int ic_launcher_background=0x7f0800a3;
    public static int ic_launcher_foreground=0x7f0800a4;
    public static int ic_list_truck=0x7f0800a5;
    public static int ic_list_truck_confirm=0x7f0800a6;
    public static int ic_logout=0x7f0800a7;
    public static int ic_menu_home=0x7f0800ab;
    public static int ic_menu_route=0x7f0800ac;
    public static int ic_open_route=0x7f0800b2;
    public static int ic_photo_camera=0x7f0800b3;
    public static int ic_photo_gallery=0x7f0800b4;
    public static int ic_recipient=0x7f0800b5;
    public static int ic_refresh=0x7f0800b6;
    public static int ic_refresh_order=0x7f0800b7;
    public static int logo=0x7f0800ba;
    public static int photo_slot_outline=0x7f080103;
    public static int side_nav_bar=0x7f080104;
    public static int status_pending_background=0x7f080105;
    public static int status_success_background=0x7f080106;
    public static int visit_type_pill=0x7f08010b;

    private drawable() {}
  }

  public static final class id {
    public static int actionTypeTextView=0x7f0a0032;
    public static int action_cadastro=0x7f0a003b;
    public static int action_mapa=0x7f0a0040;
    public static int action_type=0x7f0a0047;
    public static int additionalPhoto1ImageView=0x7f0a004b;
    public static int additionalPhoto2ImageView=0x7f0a004c;
    public static int additionalPhotoCount=0x7f0a004d;
    public static int appVersionTextView=0x7f0a0058;
    public static int app_bar_home_page=0x7f0a0059;
    public static int arrival_date=0x7f0a005b;
    public static int arrival_time=0x7f0a005c;
    public static int arrived_button=0x7f0a005d;
    public static int btnOpenGoogleMaps=0x7f0a006f;
    public static int buttonLogin=0x7f0a0070;
    public static int cancel_button=0x7f0a0074;
    public static int cancel_notes=0x7f0a0075;
    public static int cancel_reason=0x7f0a0076;
    public static int captureImageView=0x7f0a0077;
    public static int cardsContainer=0x7f0a0078;
    public static int checkbox_remember_access=0x7f0a0083;
    public static int collectionAdditionalPhoto1=0x7f0a008d;
    public static int collectionAdditionalPhoto2=0x7f0a008e;
    public static int collectionAdditionalPhotoCount=0x7f0a008f;
    public static int collectionChoice=0x7f0a0090;
    public static int collectionNo=0x7f0a0091;
    public static int collectionNotes=0x7f0a0092;
    public static int collectionSave=0x7f0a0093;
    public static int collectionYes=0x7f0a0094;
    public static int cpf=0x7f0a00a5;
    public static int delivery_documents=0x7f0a00b4;
    public static int delivery_executed=0x7f0a00b5;
    public static int delivery_recipient=0x7f0a00b6;
    public static int destinationAddress=0x7f0a00be;
    public static int destinationNameTextView=0x7f0a00bf;
    public static int detailsTextView=0x7f0a00c0;
    public static int distanceAtualTextView=0x7f0a00c9;
    public static int drawer_layout=0x7f0a00d2;
    public static int driver_notes=0x7f0a00d3;
    public static int durationTotalTextView=0x7f0a00d5;
    public static int editTextCompany=0x7f0a00db;
    public static int editTextPassword=0x7f0a00dc;
    public static int editTextUser=0x7f0a00dd;
    public static int erpObservationsTextView=0x7f0a00e6;
    public static int finish_button=0x7f0a00ef;
    public static int firstLayout=0x7f0a00f0;
    public static int function_or_kinship=0x7f0a00fd;
    public static int iconImageView=0x7f0a010e;
    public static int iconImageView2=0x7f0a010f;
    public static int iconImageView3=0x7f0a0110;
    public static int iconImageView4=0x7f0a0111;
    public static int icon_document_view=0x7f0a0112;
    public static int imageViewLogo=0x7f0a0118;
    public static int item_detail_text=0x7f0a0120;
    public static int mobile_navigation=0x7f0a014d;
    public static int name=0x7f0a016e;
    public static int navHeaderImageView=0x7f0a016f;
    public static int navHeaderSubtitleTextView=0x7f0a0170;
    public static int navHeaderTitleTextView=0x7f0a0171;
    public static int navHeaderVersionTextView=0x7f0a0172;
    public static int nav_gallery=0x7f0a0174;
    public static int nav_home=0x7f0a0175;
    public static int nav_host_fragment_content_home_page=0x7f0a0177;
    public static int nav_legacy_proofs=0x7f0a0178;
    public static int nav_logout=0x7f0a0179;
    public static int nav_view=0x7f0a017a;
    public static int non_executed_reason=0x7f0a0187;
    public static int non_executed_reason_text=0x7f0a0188;
    public static int notes=0x7f0a018c;
    public static int notes_text=0x7f0a018d;
    public static int numberTextView=0x7f0a0191;
    public static int orderRefreshButton=0x7f0a01a3;
    public static int orderRefreshContainer=0x7f0a01a4;
    public static int orderRefreshProgress=0x7f0a01a5;
    public static int photo_text=0x7f0a01b4;
    public static int primaryAction=0x7f0a01b9;
    public static int proofPhotoContainer=0x7f0a01bc;
    public static int proofPlaceholder=0x7f0a01bd;
    public static int receiverCompletion=0x7f0a01c0;
    public static int receiverPhotoContainer=0x7f0a01c1;
    public static int receiverPhotoPlaceholder=0x7f0a01c2;
    public static int recyclerView=0x7f0a01c4;
    public static int routeEmptyTextView=0x7f0a01cc;
    public static int routeEstimateTextView=0x7f0a01cd;
    public static int routeNoticeTextView=0x7f0a01ce;
    public static int routeScroll=0x7f0a01cf;
    public static int save_button=0x7f0a01d2;
    public static int send_button=0x7f0a01ea;
    public static int seriesTextView=0x7f0a01eb;
    public static int stickyActionFooter=0x7f0a020f;
    public static int stopAccentBar=0x7f0a0211;
    public static int stopContent=0x7f0a0212;
    public static int stopCountTextView=0x7f0a0213;
    public static int stopNumberTextView=0x7f0a0214;
    public static int stopProgressTextView=0x7f0a0215;
    public static int stopStateTextView=0x7f0a0216;
    public static int textView=0x7f0a0230;
    public static int textView2=0x7f0a0231;
    public static int textView3=0x7f0a0232;
    public static int textView4=0x7f0a0233;
    public static int til_company=0x7f0a023d;
    public static int til_password=0x7f0a023e;
    public static int til_user=0x7f0a023f;
    public static int toolbar=0x7f0a0245;
    public static int tripMessage=0x7f0a0251;
    public static int tripProgress=0x7f0a0252;
    public static int tripProgressText=0x7f0a0253;
    public static int tripSelector=0x7f0a0254;
    public static int tripSummary=0x7f0a0255;
    public static int visitAction=0x7f0a0264;
    public static int visitAddress=0x7f0a0265;
    public static int visitDestination=0x7f0a0266;
    public static int visitDocumentsHost=0x7f0a0267;
    public static int visitFooterHint=0x7f0a0268;
    public static int visitHelperText=0x7f0a0269;
    public static int visitPendingCount=0x7f0a026a;
    public static int visitPendingHelper=0x7f0a026b;
    public static int visitProgressBar=0x7f0a026c;
    public static int visitProgressText=0x7f0a026d;
    public static int visitReceiverAction=0x7f0a026e;
    public static int visitStatus=0x7f0a026f;
    public static int visitType=0x7f0a0270;

    private id() {}
  }

  public static final class layout {
    public static int acitivity_detail_cancel=0x7f0d001c;
    public static int activity_collection_result=0x7f0d001d;
    public static int activity_detail=0x7f0d001e;
    public static int activity_detail_savegeo=0x7f0d001f;
    public static int activity_detail_send=0x7f0d0020;
    public static int activity_detail_send_document=0x7f0d0021;
    public static int activity_detail_send_document_detail=0x7f0d0022;
    public static int activity_detail_send_receiver=0x7f0d0023;
    public static int activity_home_page=0x7f0d0024;
    public static int activity_main=0x7f0d0025;
    public static int activity_visit=0x7f0d0026;
    public static int app_bar_home_page=0x7f0d0027;
    public static int content_home_page=0x7f0d0028;
    public static int dialog_loading=0x7f0d0039;
    public static int fragment_home=0x7f0d003a;
    public static int fragment_route_manager=0x7f0d003b;
    public static int item_detail=0x7f0d003f;
    public static int list_delivery_layout=0x7f0d0040;
    public static int list_delivery_route=0x7f0d0041;
    public static int list_document_layout=0x7f0d0042;
    public static int nav_header_home_page=0x7f0d0077;

    private layout() {}
  }

  public static final class menu {
    public static int activity_main_drawer=0x7f0f0000;
    public static int menu_detail=0x7f0f0001;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_foreground=0x7f100001;
    public static int ic_launcher_round=0x7f100002;

    private mipmap() {}
  }

  public static final class navigation {
    public static int mobile_navigation=0x7f110000;

    private navigation() {}
  }

  public static final class string {
    public static int action_settings=0x7f13001b;
    public static int app_name=0x7f13001d;
    public static int app_version_label=0x7f13001e;
    public static int menu_home=0x7f130060;
    public static int nav_header_desc=0x7f1300a1;
    public static int nav_header_subtitle=0x7f1300a2;
    public static int nav_header_title=0x7f1300a3;
    public static int navigation_drawer_close=0x7f1300a4;
    public static int navigation_drawer_open=0x7f1300a5;
    public static int title_activity_home_page=0x7f1300b8;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_EntregaOracullos10=0x7f14005a;
    public static int RouteStat=0x7f140146;
    public static int RouteStatDivider=0x7f140147;
    public static int RouteStatLabel=0x7f140148;
    public static int RouteStatValue=0x7f140149;
    public static int Theme_EntregaOracullos10=0x7f14022d;
    public static int Theme_EntregaOracullos10_AppBarOverlay=0x7f14022e;
    public static int Theme_EntregaOracullos10_NoActionBar=0x7f14022f;
    public static int Theme_EntregaOracullos10_PopupOverlay=0x7f140230;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f160000;
    public static int data_extraction_rules=0x7f160001;
    public static int file_paths=0x7f160002;

    private xml() {}
  }
}
