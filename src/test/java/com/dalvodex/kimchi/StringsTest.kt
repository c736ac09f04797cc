/*
 * Checks formatted string resources under Robolectric. A map pairs each resource key with the
 * argument types its call sites pass, and one test formats every key with sample values of those
 * types. That test fails on a missing resource, on a format exception, or on a specifier left in
 * the output. A second test switches the language with Lang.set and checks that English strings,
 * including a formatted one, come back.
 */
package com.dalvodex.kimchi

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every key that a call site formats, with arguments of the types the call sites pass
 * (s = text, d = Int, f = Double): tr must find the resource and format it without an
 * IllegalFormatException, leaving no specifier behind.
 */
@RunWith(RobolectricTestRunner::class)
class StringsTest {
    /**
     * Key to argument kinds, one letter per argument in call order. For example, t_bs_clothes with
     * ssdd takes two strings, then two Ints. A key added at a call site needs an entry here with
     * the same count and order of kinds, or the test does not cover it.
     */
    private val formatted = mapOf(
        "t_bs_clothes" to "ssdd", "t_bs_mall" to "sdd", "t_bs_posts" to "d", "t_bs_route" to "ss",
        "t_bs_route_detail" to "d", "t_bs_shops" to "ss", "t_cm_similar" to "s", "t_dw_delay" to "ds",
        "t_dw_final" to "sdd", "t_dw_gate" to "ss", "t_dw_gate_change" to "sss", "t_dw_soon" to "ss",
        "t_gov_pick_v" to "s", "t_ht_filing" to "ss", "t_hx_file" to "s", "t_hx_season_next" to "ss",
        "t_hx_season_now" to "s", "t_ic_debut" to "s", "t_ic_fav_send" to "s", "t_ic_latest" to "s",
        "t_ic_mv_send" to "s", "t_ii_bday" to "s", "t_ii_concert" to "s", "t_ii_follow" to "s",
        "t_ii_now" to "s", "t_ii_shows" to "s", "t_ii_week" to "s", "t_is_appear" to "s",
        "t_is_comeback" to "ss", "t_is_comeback_today" to "s", "t_is_concert" to "ss", "t_is_release" to "s",
        "t_is_ticket" to "ss", "t_is_today" to "s", "t_iw_d1" to "ss", "t_iw_m10" to "s",
        "t_lbm_album" to "s", "t_lbm_ask_friend" to "s", "t_lbm_concert" to "s", "t_lbm_meet" to "s",
        "t_lbm_meet_pick" to "d", "t_lbm_news" to "s", "t_lbm_save_x" to "s", "t_lbm_send_to" to "s",
        "t_lbm_tell" to "s", "t_lbm_timer" to "d", "t_mp_saved" to "s", "t_mp_set_here" to "s",
        "t_mw_new_text" to "s", "t_mw_open" to "s", "t_mw_open_text" to "s", "t_mw_season" to "s",
        "t_mw_season_text" to "s", "t_mw_weekend_text" to "s", "t_n_items" to "d", "t_n_people" to "d",
        "t_n_places" to "d", "t_pa_airport" to "sdssss", "t_pa_bus" to "s", "t_pa_dust" to "s",
        "t_pa_festival" to "ss", "t_pa_holiday" to "s", "t_pa_rain" to "d", "t_pa_travel" to "ssdss",
        "t_pa_trip_weather" to "ss", "t_pc_asof" to "s", "t_rf_sub" to "s", "t_sp_reports" to "d",
        "t_tr_open" to "s", "f_call_offline" to "s", "f_change_suffix" to "s", "f_chat_answer" to "ss",
        "f_chat_empty_t" to "s", "f_chat_tell" to "ss", "f_conn_failed" to "s", "f_count" to "d",
        "f_err_relay" to "d", "f_error" to "s", "f_failed" to "s", "f_fam_joined" to "s",
        "f_family_added" to "s", "f_friends_n" to "d", "f_hint_agent" to "s", "f_invite_msg" to "s",
        "f_invite_share" to "ss", "f_made_friend" to "s", "f_meet_asked" to "s", "f_meet_booked" to "ss",
        "f_meet_booked_with" to "sss", "f_meet_busy_sent" to "d", "f_meet_declined" to "s",
        "f_meet_none_chat" to "s", "f_meet_offered" to "sss", "f_meet_pick" to "s", "f_meet_place" to "s",
        "f_meet_refused" to "s", "f_meet_refused_chat" to "s", "f_n_asked" to "ss", "f_n_asked_t" to "s",
        "f_n_fam" to "s", "f_n_fam_t" to "s", "f_n_friend_added" to "s", "f_n_meet" to "sd",
        "f_n_meet_t" to "s", "f_n_missed" to "s", "f_n_skill" to "s", "f_n_skill_t" to "s",
        "f_n_tell_t" to "s", "f_n_voice" to "d", "f_no_answer" to "s", "f_note_ask" to "s",
        "f_offer_line" to "dssdd", "f_offers" to "s", "f_perm_fam" to "s", "f_perm_mem" to "s",
        "f_perm_title" to "s", "f_photo_fail" to "s", "f_ring_title_video" to "s",
        "f_ring_title_voice" to "s", "f_room_made" to "s", "f_room_sub" to "dd", "f_rooms_n" to "d",
        "f_rules" to "ssd", "f_send_fail" to "s", "f_skill_from" to "s", "f_skill_got" to "ssdds",
        "f_skill_line" to "sdddd", "f_to_person" to "s", "f_voice_fail" to "s", "f_voice_sec" to "d",
        "f_who_friend_answer" to "s", "f_who_friend_asked" to "s", "f_who_friend_kimchi" to "s",
        "f_who_my_tell" to "s", "f_who_my_to" to "s", "p_ai_do_ask_photo" to "s", "p_ai_do_ask_video" to "s",
        "p_app_not_found" to "s", "p_att_clear_n" to "d", "p_att_n" to "d", "p_attach_n_cd" to "d",
        "p_b_charging" to "s", "p_b_left" to "d", "p_clip_send_ask" to "s", "p_clip_tr_ask" to "s",
        "p_dl_fail" to "s", "p_dl_fail_code" to "d", "p_dl_ok" to "s", "p_dl_pdf_ok" to "s",
        "p_dl_start" to "s", "p_dl_type" to "s", "p_info" to "sssssd", "p_no_files" to "s",
        "p_others_src" to "ss", "p_s_ram_v" to "ss", "p_s_used" to "ssd", "p_sub_at" to "s",
        "p_sub_got" to "d", "p_sub_row" to "sss", "p_timer_min" to "d", "p_uploaded" to "d",
        "b_ac_ai_call" to "s", "b_ac_ai_call_d" to "s", "b_ac_calendar" to "s", "b_ac_contact" to "s",
        "b_ac_email" to "s", "b_ac_first" to "s", "b_ac_ledger" to "ss", "b_ac_map" to "s",
        "b_ac_messenger" to "ss", "b_ac_remind_set" to "s", "b_ac_reminder" to "s", "b_ac_route" to "ss",
        "b_ac_send_fail" to "s", "b_ac_sms" to "s", "b_ac_sms_chat" to "s", "b_ac_sms_later" to "ss",
        "b_ac_sms_later_d" to "s", "b_ac_task" to "s", "b_ac_web" to "s", "b_at_busy" to "s",
        "b_at_called" to "s", "b_at_done" to "sd", "b_at_fail" to "s", "b_at_failed" to "ss",
        "b_at_goal" to "s", "b_at_in" to "sds", "b_at_in_urgent" to "sds", "b_at_noanswer" to "s",
        "b_at_not_ready" to "s", "b_at_spam_hint" to "s", "b_at_state" to "ss", "b_at_summary" to "s",
        "b_at_unanswered" to "s", "b_br_finish" to "s", "b_br_help" to "s", "b_br_opening" to "s",
        "b_br_tapping" to "s", "b_br_typing" to "s", "b_bulk_done" to "d", "b_bulk_failed" to "d",
        "b_bulk_paused" to "dd", "b_bulk_progress" to "dd", "b_cgs_fail" to "s", "b_cgs_not_linked" to "s",
        "b_cgs_ok" to "s", "b_cl_changed" to "s", "b_cl_k_title" to "s", "b_fail_msg" to "s",
        "b_failed" to "s", "b_pw_drop" to "sss", "b_pw_needs_pick" to "s", "b_pw_now" to "s",
        "b_pw_open_soon" to "s", "b_pw_restock" to "s", "b_pw_slot_gone" to "s", "b_pw_slot_kw" to "ss",
        "b_pw_target" to "sss", "b_pw_text_gone" to "ss", "b_pw_text_kw" to "ss", "b_pw_ticket_gone" to "s",
        "b_pw_ticket_kw" to "ss", "b_routine_tag" to "s", "b_sc_chat_auto" to "sss",
        "b_sc_chat_draft" to "ss", "b_sc_chat_end" to "ss", "b_sc_done" to "s", "b_sc_draft" to "ss",
        "b_sc_got" to "s", "b_sc_got_sent" to "ss", "b_sc_replied" to "s", "b_sc_reply_in" to "s",
        "b_won" to "s", "m_auto_result" to "s", "m_my_count" to "d", "m_my_ver" to "s",
        "m_speak_cards" to "s", "m_total" to "s", "s_cg_auto_n" to "d", "s_cg_sensitive" to "s",
        "s_cg_turned_off" to "s", "s_cg_turned_on" to "s", "s_hour" to "d", "s_key_check_ok" to "s",
        "s_key_saved" to "s", "s_model_toast" to "s", "s_pkey" to "ss", "s_pkey_saved" to "ss",
        "s_pmodel" to "s", "s_preview_say" to "s", "s_protect" to "s", "s_qr_handoff" to "s",
        "s_qr_handoff_done" to "s", "s_qr_note_sug" to "s", "s_t_add_cd" to "s", "s_t_count" to "ddd",
        "s_t_nudge" to "sdd", "s_tel_fail" to "s", "s_tel_guide" to "s", "s_tel_ok" to "dd",
        "s_w_head_n" to "d", "s_won" to "s", "ak_done" to "ss", "ak_fail" to "s", "ak_paste_none" to "s",
        "ak_steps" to "s", "c_ask_detail" to "dss", "c_ask_liked" to "s", "c_ask_mail" to "dss",
        "c_ask_post" to "ss", "c_ask_report_notion" to "ss", "c_ask_review" to "dsssss",
        "c_ask_rewrite" to "s", "c_ask_save" to "s", "c_ask_theater" to "s", "c_ask_this_one" to "dss",
        "c_ask_trailer" to "s", "c_ask_video_dl" to "dss", "c_ask_video_sum" to "dss",
        "c_ask_video_sum_all" to "d", "c_bulk_head" to "d", "c_bulk_more" to "d", "c_bulk_rule" to "dd",
        "c_bulk_to" to "s", "c_dc_body" to "s", "c_dc_photos" to "d", "c_dc_platform" to "s",
        "c_dc_tags" to "s", "c_dc_target" to "s", "c_dc_title" to "s", "c_dc_url" to "s", "c_min" to "d",
        "c_ml_title" to "s", "c_paused_at" to "d", "c_photos_n" to "d", "c_pl_alt" to "ss",
        "c_pl_eta" to "s", "c_pl_hm" to "dd", "c_pl_left" to "s", "c_post_to" to "s", "c_rc_goal" to "s",
        "c_rc_head" to "d", "c_rc_send" to "d", "c_rc_skipped" to "s", "c_reviews_n" to "s",
        "c_rt_arrive" to "sds", "c_rt_bus" to "ssds", "c_rt_door" to "s", "c_rt_end" to "s",
        "c_rt_next" to "s", "c_rt_ride" to "d", "c_rt_start" to "s", "c_rt_train" to "ssds",
        "c_rt_transfers" to "d", "c_rt_walk" to "sd", "c_send_to_n" to "d", "c_source_others" to "s",
        "c_sources_n" to "d", "c_src_n" to "d", "c_won" to "s", "cap_vision" to "s", "cm_ask_lowest" to "s",
        "cm_map_cd" to "ss", "cm_memo_ask" to "s", "cm_memo_del" to "s", "cm_memo_task" to "s",
        "cm_status_cd" to "s", "connection_request_name" to "s", "ex_fail" to "s", "file_open_format" to "s",
        "file_share_format" to "s", "ma_ask_edit" to "ss", "ma_ask_make" to "s", "ma_delete_q" to "s",
        "ma_n_got" to "s", "mt_count" to "d", "mt_count_lines" to "d", "mt_default_title" to "s",
        "mt_notion_ask" to "ss", "mt_people" to "d", "mt_speaker" to "s", "mt_st_fail" to "s",
        "pc_fail" to "s", "pc_item_sub" to "ss", "pc_linked" to "s", "pc_unlink_ask" to "s",
        "pcc_ask" to "s", "up_available" to "s", "up_downloading" to "d", "up_latest" to "s",
        "workspace_api_error" to "sd", "workspace_connect_first" to "s", "workspace_days" to "d",
        "workspace_read_failed" to "s"
    )

    /**
     * Every key in the map must resolve and format with sample arguments of its listed kinds.
     */
    @Test fun everyFormattedKeyTakesItsCallSiteArguments() {
        val ctx = RuntimeEnvironment.getApplication()
        for ((key, kinds) in formatted) {
            // The resource id is read by reflection from the generated R.string class; a key with
            // no such field throws NoSuchFieldException and fails the test.
            val id = R.string::class.java.getField(key).getInt(null)
            // d becomes 7, f becomes 1.5, and any other letter becomes the text 가나, so sd yields
            // [가나, 7]. A kind that does not match its specifier, such as text for a %d, makes
            // java.util.Formatter throw.
            val args = kinds.map { when (it) { 'd' -> 7; 'f' -> 1.5; else -> "가나" } }.toTypedArray()
            // Any exception thrown here fails the test on that key and stops the loop, so later
            // keys go unchecked until it is resolved.
            val text = tr(ctx, id, *args)
            // The pattern catches forms such as %s, %d, %f and the numbered %1$s, and the key is
            // the failure message, so the report names the string at fault.
            assertFalse(key, Regex("%\\d*\\$?[sdf]").containsMatchIn(text))
        }
    }

    /** English chosen in Settings: the screens' strings come from values-en, formats included. */
    @Test fun englishChosenReadsEnglishStrings() {
        // A fresh application, so Lang.set below acts on this test's context only.
        val ctx = RuntimeEnvironment.getApplication()
        // Must come before tr, so the lookups below read the English resources.
        Lang.set(ctx, "en")
        assertEquals("Settings", tr(ctx, R.string.s_title))
        // The Int 3 fills the English format's count.
        assertEquals("Friends 3", tr(ctx, R.string.f_friends_n, 3))
    }
}
