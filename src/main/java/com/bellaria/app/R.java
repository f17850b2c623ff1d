package com.bellaria.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int bellaria_primary = 2131034204, bellaria_primary_pressed = 2131034207,
                bellaria_primary_dark = 2131034205,
                bellaria_primary_disabled = 2131034206;
        public static int bellaria_window = 2131034218, bellaria_surface = 2131034211,
                bellaria_surface_2 = 2131034212, bellaria_surface_muted = 2131034213;
        public static int bellaria_text_primary = 2131034215, bellaria_text_secondary = 2131034216,
                bellaria_text_disabled = 2131034214,
                bellaria_stroke = 2131034208, bellaria_stroke_strong = 2131034209,
                bellaria_panel_stroke = 2131034203, bellaria_success = 2131034210,
                bellaria_warning = 2131034217, bellaria_error = 2131034201,
                bellaria_launcher_background = 2131034202;

        private color() {
        }
    }

    public static final class dimen {
        public static int bellaria_space_screen = 2131099779,
                bellaria_space_compact = 2131099778,
                bellaria_space_small = 2131099780,
                bellaria_space_standard = 2131099781,
                bellaria_space_tiny = 2131099782,
                bellaria_panel_radius = 2131099773,
                bellaria_control_radius = 2131099771,
                bellaria_pill_radius = 2131099774,
                bellaria_border_width = 2131099768,
                bellaria_control_height = 2131099770,
                bellaria_logo_size = 2131099772,
                bellaria_command_width = 2131099769,
                bellaria_progress_index_width = 2131099775,
                bellaria_progress_state_width = 2131099776,
                bellaria_progress_step_height = 2131099777,
                bellaria_status_padding_horizontal = 2131099786,
                bellaria_status_padding_vertical = 2131099787,
                bellaria_spinner_arrow_size = 2131099784,
                bellaria_spinner_arrow_end_margin = 2131099783,
                bellaria_spinner_text_end_padding = 2131099785,
                bellaria_text_app_title = 2131099788,
                bellaria_text_section_title = 2131099792,
                bellaria_text_body = 2131099789,
                bellaria_text_label = 2131099791,
                bellaria_text_supporting = 2131099793,
                bellaria_text_body_compact = 2131099790;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bellaria_icon = 2131165307,
                panel_surface = 2131165299,
                input_surface = 2131165285,
                spinner_surface = 2131165301,
                pill_status = 2131165300,
                button_primary = 2131165272,
                button_secondary = 2131165273,
                button_install_progress = 2131165271,
                tab_selected = 2131165302,
                tab_unselected = 2131165303,
                ic_arrow_drop_down = 2131165274,
                ic_stat_usb = 2131165284,
                ic_launcher_foreground = 2131165282,
                ic_launcher_monochrome = 2131165283,
                ic_launcher = 2131165281;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356, item_spinner_selected = 2131427361,
                item_spinner_dropdown = 2131427360;

        private layout() {
        }
    }

    public static final class id {
        public static int root_scroll = 2131230849, spinner_usb = 2131230872,
                tab_update = 2131230881, tab_inspect = 2131230880, panel_update = 2131230841,
                button_refresh = 2131230792, text_update_status = 2131230912,
                text_secure_boot_status = 2131230900,
                edit_reserved_space = 2131230808, spinner_partition_scheme = 2131230871,
                button_install = 2131230790, button_diagnostics = 2131230787,
                button_help = 2131230788, button_install_progress_fill = 2131230791,
                text_stage_title = 2131230909,
                text_stage_core_label = 2131230903, text_stage_core_state = 2131230904,
                text_stage_boot_label = 2131230901, text_stage_boot_state = 2131230902,
                text_stage_efi_label = 2131230907, text_stage_efi_state = 2131230908,
                text_stage_data_label = 2131230905, text_stage_data_state = 2131230906,
                text_stage_verify_label = 2131230910, text_stage_verify_state = 2131230911,
                button_update = 2131230793, button_cancel_pending = 2131230786,
                panel_inspect = 2131230840, button_inspect = 2131230789,
                text_inspect_result = 2131230899;

        private id() {
        }
    }

    public static final class xml {
        public static int diagnostic_paths = 2131689473, data_extraction_rules = 2131689472;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131492892;
        public static int hero_status = 2131492912;
        public static int hero_subtitle = 2131492913;
        public static int hero_title = 2131492914;
        public static int device_label = 2131492901;
        public static int drive_setup_title = 2131492909;
        public static int tab_update = 2131493010;
        public static int tab_inspect = 2131493009;
        public static int permission_denied = 2131492969;
        public static int operation_waiting_permission = 2131492962;
        public static int operation_cancel_pending = 2131492957;
        public static int operation_cancelled = 2131492958;
        public static int operation_start_failed = 2131492960;
        public static int unexpected_error_with_reason = 2131493013;
        public static int no_usb = 2131492956;
        public static int refresh = 2131492994;
        public static int help_title = 2131492911;
        public static int help_body = 2131492910;
        public static int diagnostics_title = 2131492908;
        public static int diagnostics_header = 2131492903;
        public static int diagnostics_review = 2131492904;
        public static int diagnostics_save = 2131492905;
        public static int diagnostics_saved = 2131492906;
        public static int diagnostics_share = 2131492907;
        public static int diagnostics_failed = 2131492902;
        public static int reserved_space_title = 2131492999;
        public static int partition_scheme_title = 2131492968;
        public static int reserved_space_help = 2131492996;
        public static int reserved_space_default = 2131492995;
        public static int partition_scheme_mbr = 2131492966;
        public static int partition_scheme_gpt = 2131492963;
        public static int update_run = 2131493019;
        public static int update_repair = 2131493017;
        public static int update_tab_desc = 2131493024;
        public static int install_ventoy = 2131492953;
        public static int reserved_space_invalid = 2131492997;
        public static int reserved_space_too_large = 2131493000;
        public static int reserved_space_log = 2131492998;
        public static int update_status_detected = 2131493021;
        public static int update_result_versions = 2131493018;
        public static int update_already_current = 2131493014;
        public static int update_success_log = 2131493023;
        public static int update_status_none = 2131493022;
        public static int update_progress = 2131493016;
        public static int update_starting = 2131493020;
        public static int secure_boot_missing = 2131493006;
        public static int secure_boot_checking = 2131493003;
        public static int secure_boot_verified = 2131493007;
        public static int secure_boot_check_failed = 2131493002;
        public static int secure_boot_log = 2131493005;
        public static int secure_boot_limited_log = 2131493004;
        public static int update_failed_with_reason = 2131493015;
        public static int operation_channel = 2131492959;
        public static int operation_transfer = 2131492961;
        public static int transfer_eta_seconds = 2131493012;
        public static int transfer_eta_minutes = 2131493011;
        public static int progress_title = 2131492990;
        public static int progress_core = 2131492970;
        public static int progress_ventoy = 2131492992;
        public static int progress_part1 = 2131492975;
        public static int progress_mbr = 2131492973;
        public static int progress_gpt = 2131492971;
        public static int progress_verify = 2131492993;
        public static int progress_idle = 2131492972;
        public static int progress_message = 2131492974;
        public static int progress_unknown = 2131492991;
        public static int progress_state_pending = 2131492979;
        public static int progress_state_active = 2131492976;
        public static int progress_state_complete = 2131492977;
        public static int progress_state_failed = 2131492978;
        public static int progress_step_number_1 = 2131492984;
        public static int progress_step_number_2 = 2131492985;
        public static int progress_step_number_3 = 2131492986;
        public static int progress_step_number_4 = 2131492987;
        public static int progress_step_number_5 = 2131492988;
        public static int progress_step_core = 2131492981;
        public static int progress_step_boot_record = 2131492980;
        public static int progress_step_efi = 2131492983;
        public static int progress_step_data = 2131492982;
        public static int progress_step_verify = 2131492989;
        public static int inspect_tab_desc = 2131492941;
        public static int inspect_drive = 2131492916;
        public static int partition_scheme_mbr_short = 2131492967;
        public static int partition_scheme_gpt_short = 2131492964;
        public static int partition_scheme_log = 2131492965;
        public static int inspect_result_placeholder = 2131492939;
        public static int inspect_progress = 2131492937;
        public static int inspect_failed_with_reason = 2131492917;
        public static int usb_device_count = 2131493025;
        public static int usb_device_placeholder = 2131493027;
        public static int usb_device_none = 2131493026;
        public static int usb_disconnected = 2131493028;
        public static int inspect_version_unknown = 2131492942;
        public static int inspect_note_newer_than_bundled = 2131492932;
        public static int inspect_note_not_ventoy = 2131492933;
        public static int inspect_note_empty = 2131492930;
        public static int inspect_note_update_available = 2131492935;
        public static int inspect_note_up_to_date = 2131492934;
        public static int inspect_note_version_unreadable = 2131492936;
        public static int inspect_note_gpt_recommended = 2131492931;
        public static int inspect_report_title = 2131492938;
        public static int inspect_done = 2131492915;
        public static int inspect_line_style = 2131492926;
        public static int inspect_style_none = 2131492940;
        public static int inspect_line_ventoy_present = 2131492928;
        public static int inspect_line_ventoy_absent = 2131492927;
        public static int inspect_line_bundled = 2131492920;
        public static int inspect_line_capacity = 2131492921;
        public static int inspect_line_free = 2131492923;
        public static int inspect_line_files = 2131492922;
        public static int bundled_efi_label = 2131492893;
        public static int inspect_line_zero_byte_images = 2131492929;
        public static int install_preflight = 2131492948;
        public static int inspect_line_iso_names = 2131492925;
        public static int inspect_line_iso_more = 2131492924;
        public static int inspect_images_dialog_title = 2131492919;
        public static int inspect_images_dialog_more = 2131492918;
        public static int install_warning = 2131492955;
        public static int install_confirm_message = 2131492944;
        public static int install_confirm_erase = 2131492943;
        public static int install_confirm_title = 2131492945;
        public static int install_started = 2131492950;
        public static int install_flashing_progress = 2131492947;
        public static int install_verifying_progress = 2131492954;
        public static int install_success = 2131492951;
        public static int install_success_confirmed = 2131492952;
        public static int install_failed_with_reason = 2131492946;
        public static int install_retry = 2131492949;
        public static int write_protect_tip = 2131493029;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Bellaria = 2131558666, Theme_Bellaria_Base = 2131558667,
                BellariaButton = 2131558677, BellariaButton_Primary = 2131558678,
                BellariaButton_Secondary = 2131558679, BellariaPanel = 2131558680,
                BellariaProgressStep = 2131558681, BellariaReadOnlyField = 2131558682,
                BellariaSpinner = 2131558683, BellariaText = 2131558684,
                BellariaText_AppTitle = 2131558685,
                BellariaText_Subtitle = 2131558694, BellariaText_TabLabel = 2131558696,
                BellariaText_ProgressIndex = 2131558689,
                BellariaText_ProgressState = 2131558691, BellariaText_ProgressLabel = 2131558690,
                BellariaText_SectionTitle = 2131558692,
                BellariaText_Body = 2131558686, BellariaText_BodyCompact = 2131558687,
                BellariaText_Status = 2131558693, BellariaText_FieldLabel = 2131558688,
                BellariaText_Supporting = 2131558695;

        private style() {
        }
    }
}
