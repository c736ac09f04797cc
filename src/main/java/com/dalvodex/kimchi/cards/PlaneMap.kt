/*
 * Builds the flight map page and the fact rows shared by the card and the full-screen view. html
 * embeds the plane JSON as P in a MapLibre page. The page draws the plane marker rotated by
 * heading, labels for the departure and arrival airports, the flown track as a solid line and the
 * remaining great-circle route to arr as a dashed line. It exposes upd, nearby and follow for the
 * host to call through evaluateJavascript. facts turns the same JSON into emoji-labelled text rows
 * and is called again after each update.
 */
package com.dalvodex.kimchi.cards

import android.content.Context
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/**
 * 비행 추적 카드/전체보기 공용 빌더.
 * - 비행기 마커: SVG 화살표, **heading(도) 만큼 map 기준 회전**(회전 내비게이션처럼 기수가 진행방향).
 * - 지나온 궤적: track 경로(실선) / 남은 경로: 현재위치→도착공항 대권(점선).
 * - facts: 이륙→랜딩, 남은 거리/시간, 고도/속도(갱신 가능 → 카드는 폴링해 JS 로 반영).
 */
object PlaneMap {
    /**
     * interactive turns map gestures on and enlarges the marker (34 vs 30 px) and the fit padding
     * (60 vs 34). It is inserted into the page as a bare JS true or false.
     */
    fun html(
        p: JSONObject, interactive: Boolean,
    ): String {
        // p 는 정규화된 구조: lat/lon/heading, dep/arr{lat,lon,code,name}, track:[[lat,lon]..],
        // left_km, eta_min, alt_m, speed_kmh, icao24(근접표시 색인용)
        val data = p.toString().replace("</", "<\\/")
        // Track entries are [lat,lon] but MapLibre wants [lon,lat], so pt swaps them and unwraps
        // the longitude toward ref, the plane's starting longitude: with ref 170, lon -175 becomes
        // 185, so lines crossing 180° stay continuous. gc interpolates n+1 great-circle points (64
        // for the rest line), unwrapping each one against the previous point, and returns just the
        // two endpoints when they are under 1e-6 rad apart. gj substitutes a zero-length two-point
        // line when fewer than two coordinates exist. upd edits the sources only after load has
        // added them, and nearby skips the plane's own icao24.
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<link rel="stylesheet" href="https://unpkg.com/maplibre-gl@4.7.1/dist/maplibre-gl.css">
<script src="https://unpkg.com/maplibre-gl@4.7.1/dist/maplibre-gl.js"></script>
<style>html,body,#m{margin:0;height:100%;background:#cfe3f3}
.pl svg{display:block;filter:drop-shadow(0 1px 2px rgba(0,0,0,.45))}
.ap{background:#fff;border:2px solid #E8412C;border-radius:9px;padding:1px 6px;font:bold 11px sans-serif;color:#222;white-space:nowrap}
.nb{opacity:.75}.maplibregl-ctrl-attrib{font-size:9px}</style></head><body><div id="m"></div><script>
var P=$data, INTER=$interactive;
var SVG=function(c,s){return '<svg width="'+s+'" height="'+s+'" viewBox="0 0 24 24"><path fill="'+c+'" stroke="#fff" stroke-width="1" d="M12 1.5c.9 0 1.5 1 1.5 2.2V9l8 4.6v2.1l-8-2.4v5.1l2.4 1.8v1.6L12 21l-3.9 .8v-1.6l2.4-1.8v-5.1l-8 2.4v-2.1l8-4.6V3.7C10.5 2.5 11.1 1.5 12 1.5z"/></svg>'};
function unwrap(lon,ref){while(lon-ref>180)lon-=360;while(ref-lon>180)lon+=360;return lon}
function gc(a,b,n){var r=Math.PI/180,la1=a[1]*r,lo1=a[0]*r,la2=b[1]*r,lo2=b[0]*r;
 var d=2*Math.asin(Math.sqrt(Math.pow(Math.sin((la2-la1)/2),2)+Math.cos(la1)*Math.cos(la2)*Math.pow(Math.sin((lo2-lo1)/2),2)));if(d<1e-6)return[a,b];
 var out=[],prev=a[0];for(var i=0;i<=n;i++){var f=i/n,A=Math.sin((1-f)*d)/Math.sin(d),B=Math.sin(f*d)/Math.sin(d);
  var x=A*Math.cos(la1)*Math.cos(lo1)+B*Math.cos(la2)*Math.cos(lo2),y=A*Math.cos(la1)*Math.sin(lo1)+B*Math.cos(la2)*Math.sin(lo2),z=A*Math.sin(la1)+B*Math.sin(la2);
  var lo=unwrap(Math.atan2(y,x)/r,prev);prev=lo;out.push([lo,Math.atan2(z,Math.sqrt(x*x+y*y))/r])}return out}
var ref=P.lon;
function pt(lat,lon){return [unwrap(lon,ref),lat]}
var map=new maplibregl.Map({container:'m',style:'https://tiles.openfreemap.org/styles/liberty',center:[P.lon,P.lat],zoom:3,interactive:INTER,attributionControl:false,renderWorldCopies:true,fadeDuration:0});
map.addControl(new maplibregl.AttributionControl({compact:true}),'top-left');
function fold(){document.querySelectorAll('.maplibregl-ctrl-attrib').forEach(function(e){e.classList.remove('maplibregl-compact-show')})}
var el=document.createElement('div');el.className='pl';el.innerHTML=SVG('#E8412C',INTER?34:30);
var me=new maplibregl.Marker({element:el,rotationAlignment:'map',rotation:P.heading||0}).setLngLat(pt(P.lat,P.lon)).addTo(map);
function apMark(a){if(!a)return;var d=document.createElement('div');d.className='ap';d.textContent=a.code||a.name;new maplibregl.Marker({element:d,anchor:'bottom'}).setLngLat(pt(a.lat,a.lon)).addTo(map)}
apMark(P.dep);apMark(P.arr);
function trackLine(){var t=(P.track||[]).map(function(q){return pt(q[0],q[1])});t.push(pt(P.lat,P.lon));return t}
function restLine(){return P.arr?gc(pt(P.lat,P.lon),pt(P.arr.lat,P.arr.lon),64):[]}
function gj(c){return{type:'Feature',geometry:{type:'LineString',coordinates:c.length>1?c:[[0,0],[0,0]]}}}
function fit(){var b=new maplibregl.LngLatBounds();b.extend(pt(P.lat,P.lon));(P.track||[]).forEach(function(q){b.extend(pt(q[0],q[1]))});
 if(P.dep)b.extend(pt(P.dep.lat,P.dep.lon));if(P.arr)b.extend(pt(P.arr.lat,P.arr.lon));
 map.fitBounds(b,{padding:INTER?60:34,maxZoom:7,duration:0})}
map.on('load',function(){
 map.addSource('trk',{type:'geojson',data:gj(trackLine())});map.addSource('rest',{type:'geojson',data:gj(restLine())});
 map.addLayer({id:'rest',type:'line',source:'rest',paint:{'line-color':'#E8412C','line-width':2,'line-opacity':.7,'line-dasharray':[2,2]}});
 map.addLayer({id:'trk',type:'line',source:'trk',paint:{'line-color':'#E8412C','line-width':3.5}});
 fit();fold();setTimeout(fold,800)});
// 위치 갱신(앱이 30초마다 부른다)
function upd(q){if(!q)return;P.lat=q.lat;P.lon=q.lon;P.heading=q.heading;(P.track=P.track||[]).push([q.lat,q.lon]);
 me.setLngLat(pt(q.lat,q.lon));me.setRotation(q.heading||0);
 if(map.getSource('trk')){map.getSource('trk').setData(gj(trackLine()));map.getSource('rest').setData(gj(restLine()))}}
// 주변 비행기(크게 보기)
var NB=[];function nearby(list){NB.forEach(function(m){m.remove()});NB=[];
 list.forEach(function(q){if(q.icao24==P.icao24)return;var d=document.createElement('div');d.className='pl nb';d.innerHTML=SVG('#4A6A8A',18);d.title=q.call;
  NB.push(new maplibregl.Marker({element:d,rotationAlignment:'map',rotation:q.heading||0}).setLngLat(pt(q.lat,q.lon)).addTo(map))})}
function follow(){map.easeTo({center:pt(P.lat,P.lon),zoom:Math.max(map.getZoom(),6)})}
</script></body></html>"""
    }

    /** 사실 표(제목/값) — 카드·전체화면 공용. 갱신 후 재호출해 반영한다. */
    fun facts(ctx: Context, p: JSONObject): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val dep = p.optJSONObject("dep"); val arr = p.optJSONObject("arr")
        // The route row appears only when both airports are present.
        if (dep != null && arr != null)
            out += "🛫" to "${dep.optString("code")} ${dep.optString("name")} → ${arr.optString("code")} ${arr.optString("name")}"
        // On the ground only the ground string shows. Otherwise altitude is truncated to whole
        // metres and both numbers get the default locale's grouping, e.g. alt_m 10668.7 gives
        // 10,668 in an English locale.
        out += "📏" to if (p.optBoolean("on_ground")) tr(ctx, R.string.c_pl_ground)
                       else tr(ctx, R.string.c_pl_alt, "%,d".format(p.optDouble("alt_m").toInt()), "%,d".format(p.optInt("speed_kmh")))
        // The remaining-distance row needs left_km; the ETA part is appended only when eta_min is
        // present, and an empty string is appended otherwise.
        if (p.has("left_km"))
            out += "🛬" to tr(ctx, R.string.c_pl_left, "%,d".format(p.optInt("left_km"))) +
                (p.takeIf { it.has("eta_min") }?.let {
                    val m = it.optInt("eta_min")
                    // eta_min 135 gives c_pl_hm with 2 and 15; 45 is under an hour and uses c_min
                    // with 45.
                    tr(ctx, R.string.c_pl_eta, if (m >= 60) tr(ctx, R.string.c_pl_hm, m / 60, m % 60) else tr(ctx, R.string.c_min, m))
                } ?: "")
        return out
    }
}
