#!/usr/bin/env python3
"""Local stand-in for the Kimchi data server (api.example) -- not the real data.

The app reaches it when the setting `data_base_url` (SharedPreferences "kimchi_prefs") is
http://127.0.0.1:PORT. Every answer is computed from the request (its parameters, the date and
a hash of the words asked), never taken from a fixed reply. It serves:

  GET /v1/data/<kind>?k=v...   signed like KimchiData.authHeaders: headers x-kimchi-id,
                               x-kimchi-ts and x-kimchi-sig = hex HMAC-SHA256(key=id,
                               "ts\\n/path?query"); a missing or wrong signature gets 401.
      kinds and the JSON they answer (the shapes DataFormat, DataWatch, Proactive, PublicKr,
      IdolApi, RealEstateTool, ForeignLifeTool and MovieApi parse):
        forecast(nx,ny)   {rows:[{date,min,max,sky,pop}], now:{temp,sky,hum,wind}, region, uv:{max,grade}}
        weather(city)     {rows:[{city,temp,feels,sky,today{..},tomorrow{..},pm10_grade,pm25_grade}]}
        bus(lat,lon)      {rows:[{name,dir,lat,lon,arrivals:[{route,min,stops}]}]}
        pharmacy(sido,gu) {rows:[{name,tel,addr,lat,lon,until}], note}
        er(sido[,gu])     {rows:[{name,tel,beds,ct}], note}
        quotes(query)     {rows:[{name,symbol,price,pct}], at}     pct moves with the date
        sports(query)     {rows:[{home,away,start,state,hs,as,league}]} or, with 순위, standings
        fx(cur)           {rows:[{cur,name,krw_unit,unit,pct}], at}
        flight(number,date) {rows:[{number,status,airline,dep:{..},arr:{..}}]}
        holidays(from,limit) {rows:[{date,name}], note}   fixed-date (solar) holidays only
        airport           {rows:[{terminal,gate,wait_min,people}], parking:[{name,free}], at}
        travel(country)   {rows:[{country,region,level,level_name,remark}]}
        festival(area)    {rows:[{title,addr,start_d,end_d}]}
        lh(area) drug(name) benefit(query) news(topic,query) prices(query) flights(to)
        idol(what,name)   news/albums rows (news asked with 티켓: a ticket opening days ahead);
                          rtms(kind,lawd,ym) {xml}; foreign_center(sido,gu,type)
        boxoffice(date)   {items:[{rank,title,openDt,audiAcc}]}
        tmdb(path,...)    TMDB-shaped JSON for /search/*, /{kind}/{id}[/...], /discover/*, ...
        kmdb(query,year)  {Data:[{Result:[...]}]};  omdb(i) OMDb JSON;  netflix(id) {rows:[{details}]}
        sa(path,...)      Streaming Availability shapes for /shows/search/title|filters, /changes
      an unknown kind gets 404.
  GET /v1/kakao-local/geocode?query=   (signed)  {documents:[{x,y,address_name}]}; a name of REGIONS
                                       (a 시·도, Seoul's 구, some 시; Korean or romanized) is at its centre,
                                       others at a computed spot; pharmacy and foreign_center rows lie near
                                       the centre of the region asked
  GET /v1/kakao-local/coord2region?x=&y=  (signed)  {documents:[{address_name, region_1depth_name (시·도),
                                       region_2depth_name (시·군 and/or 구), x, y}]}: the nearest of REGIONS
  GET /health                          {upstreams:{<name>Configured:true,...}}

Run: python3 stubs/data_stub.py [--port N]   (default 0 = a free port). It binds 127.0.0.1 only
and prints "LISTENING <port>" on its first stdout line.
"""
import argparse
import datetime as dt
import hashlib
import hmac
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

KST = dt.timezone(dt.timedelta(hours=9))
SKY = ["맑음", "구름 조금", "구름 많음", "흐림", "비", "눈"]
GRADE = ["좋음", "보통", "나쁨", "매우 나쁨"]
CITIES = ["서울", "부산", "대구", "인천", "광주", "대전", "울산", "세종", "수원", "춘천", "강릉",
          "청주", "전주", "포항", "제주", "창원"]
TITLES = {}  # tmdb id -> title, learnt from earlier searches


def h(*parts):
    """A stable number from the words asked."""
    return int(hashlib.sha256("|".join(str(p) for p in parts).encode()).hexdigest()[:12], 16)


def now():
    return dt.datetime.now(KST)


def today():
    return now().date()


def ymd(d):
    return d.strftime("%Y%m%d")


def one(q, k, default=""):
    return q.get(k, [default])[0]


# ── kinds ─────────────────────────────────────────────────────────────────────────

def day_fc(seed, d):
    lo = (h(seed, d, "min") % 25) - 5
    return {"min": lo, "max": lo + 4 + h(seed, d, "span") % 9, "sky": SKY[h(seed, d, "sky") % 5],
            "pop": (h(seed, d, "pop") % 10) * 10}


def k_forecast(q):
    nx, ny = one(q, "nx"), one(q, "ny")
    seed = f"{nx},{ny}"
    rows = [dict(date=ymd(today() + dt.timedelta(days=i)), **day_fc(seed, today() + dt.timedelta(days=i)))
            for i in range(3)]
    n = rows[0]
    return {"rows": rows, "region": f"격자 {nx},{ny}",
            "now": {"temp": round((n["min"] + n["max"]) / 2, 1), "sky": n["sky"],
                    "hum": 30 + h(seed, "hum") % 60, "wind": round((h(seed, "wind") % 80) / 10, 1)},
            "uv": {"max": h(seed, today(), "uv") % 11, "grade": ["낮음", "보통", "높음", "매우 높음"][h(seed, today(), "uv") % 11 // 3]}}


def k_weather(q):
    city = one(q, "city").strip()
    hit = next((c for c in CITIES if city and (c.startswith(city) or city.startswith(c))), None)
    if not hit:
        return {"rows": [], "note": f"'{city}' 은 주요 16개 도시가 아님"}
    t, tm = day_fc(hit, today()), day_fc(hit, today() + dt.timedelta(days=1))
    temp = round((t["min"] + t["max"]) / 2, 1)
    return {"rows": [{"city": hit, "temp": temp, "feels": round(temp - h(hit, "feels") % 4, 1), "sky": t["sky"],
                      "today": t, "tomorrow": tm,
                      "pm10": 10 + h(hit, today(), "pm10") % 120, "pm10_grade": GRADE[h(hit, today(), "pm10") % 4],
                      "pm25": 5 + h(hit, today(), "pm25") % 70, "pm25_grade": GRADE[h(hit, today(), "pm25") % 4]}]}


def k_bus(q):
    lat, lon = float(one(q, "lat", "37.5")), float(one(q, "lon", "127.0"))
    slot = int(time.time() // 60)
    rows = []
    for i in range(3):
        la, lo = lat + (i - 1) * 0.0012, lon + (i % 2) * 0.0009
        arr = [{"route": str(100 + h(la, lo, j) % 700), "min": (h(la, lo, j, slot) % 15) + 1,
                "stops": h(la, lo, j, slot) % 8} for j in range(1 + h(la, lo) % 3)]
        rows.append({"name": f"{la:.4f},{lo:.4f} 정류장", "dir": ["북쪽", "남쪽", "동쪽", "서쪽"][h(la, lo, "dir") % 4], "lat": la, "lon": lo,
                     "arrivals": sorted(arr, key=lambda a: a["min"])})
    return {"rows": rows}


def spot(seed, area=""):
    """A computed spot: within 3 km or so of the centre of the region of REGIONS named in area, else in and around Seoul."""
    r = region(area) if area else None
    if r:
        return r[4] - 0.03 + (h(seed, "la") % 60) / 1000, r[5] - 0.03 + (h(seed, "lo") % 60) / 1000
    return 37.4 + (h(seed, "la") % 300) / 1000, 126.8 + (h(seed, "lo") % 400) / 1000


def k_pharmacy(q):
    sido, gu = one(q, "sido"), one(q, "gu")
    rows = []
    for i in range(4):
        la, lo = spot(f"{sido}{gu}{i}", gu or sido)
        rows.append({"name": f"{gu or sido} {i + 1}번 약국", "tel": f"02-{h(gu, i) % 9000 + 1000}-{h(i, gu) % 9000 + 1000}",
                     "addr": f"{sido} {gu} {i + 1}길", "lat": la, "lon": lo, "until": f"{18 + h(gu, i) % 6}{'00' if i % 2 else '30'}"})
    return {"rows": rows, "note": "대체 서버 자료"}


def k_er(q):
    sido, gu = one(q, "sido"), one(q, "gu")
    return {"rows": [{"name": f"{gu or sido} {i + 1}병원 응급실", "tel": f"1339-{i}", "beds": (h(sido, gu, i, today()) % 12) - 2,
                      "ct": bool(h(sido, gu, i) % 2)} for i in range(3)], "note": "대체 서버 자료"}


def quote_row(name):
    price0 = 1000 + h(name, "price") % 200000
    pct = ((h(name, today(), "pct") % 1401) - 700) / 100
    sym = "".join(c for c in name.upper() if c.isalnum() and c.isascii()) or f"K{h(name) % 900000 + 100000}"
    return {"name": name, "symbol": sym, "price": round(price0 * (1 + pct / 100), 2), "pct": pct}


def k_quotes(q):
    query = one(q, "query").strip()
    names = [query] if query else ["코스피", "코스닥", "비트코인"]
    return {"rows": [quote_row(n) for n in names], "at": int(time.time())}


def k_sports(q):
    query = one(q, "query").strip() or "K리그1"
    if "순위" in query:
        league = query.replace("순위", "").strip() or "K리그1"
        teams = sorted(({"team": f"{league} {i + 1}팀", "w": h(league, i, "w") % 20, "d": h(league, i, "d") % 10,
                         "l": h(league, i, "l") % 20, "league": league} for i in range(8)),
                       key=lambda t: -(t["w"] * 3 + t["d"]))
        for r, t in enumerate(teams):
            t.update(rank=r + 1, pts=t["w"] * 3 + t["d"])
        return {"rows": teams}
    noon = int(dt.datetime.combine(today(), dt.time(19, 0), KST).timestamp())
    rows = []
    for off in (-1, 0, 2):
        start = noon + off * 86400
        state = "post" if start + 7200 < time.time() else ("in" if start < time.time() else "pre")
        other = f"{query} 상대{h(query, off) % 9 + 1}"
        rows.append({"home": query if off % 2 == 0 else other, "away": other if off % 2 == 0 else query,
                     "start": start, "state": state, "league": "",
                     "hs": h(query, start, "h") % 5 if state != "pre" else 0, "as": h(query, start, "a") % 5 if state != "pre" else 0})
    return {"rows": rows}


FX = {"USD": ("미국 달러", 1, 1350), "JPY": ("일본 엔", 100, 900), "EUR": ("유로", 1, 1450), "CNY": ("중국 위안", 1, 188),
      "GBP": ("영국 파운드", 1, 1700), "HKD": ("홍콩 달러", 1, 173), "TWD": ("대만 달러", 1, 42), "VND": ("베트남 동", 100, 5.4),
      "THB": ("태국 바트", 1, 38), "AUD": ("호주 달러", 1, 880)}


def k_fx(q):
    want = [c.strip().upper() for c in one(q, "cur").split(",") if c.strip()] or list(FX)
    rows = []
    for c in want:
        if c not in FX:
            continue
        name, unit, base = FX[c]
        pct = ((h(c, today()) % 201) - 100) / 100
        rows.append({"cur": c, "name": name, "unit": unit, "krw_unit": round(base * (1 + pct / 100), 2), "pct": pct})
    return {"rows": rows, "at": int(time.time())}


AIRLINES = {"KE": "대한항공", "OZ": "아시아나항공", "7C": "제주항공", "LJ": "진에어", "TW": "티웨이항공", "BX": "에어부산"}
AIRPORTS = [("NRT", "도쿄 나리타"), ("KIX", "오사카 간사이"), ("BKK", "방콕"), ("DAD", "다낭"), ("CEB", "세부"), ("TPE", "타이베이")]


def k_flight(q):
    num = one(q, "number").upper().replace(" ", "")
    date = one(q, "date") or today().isoformat()
    if not num:
        return {"rows": [], "note": "편명이 필요함"}
    try:
        d = dt.date.fromisoformat(date)
    except ValueError:
        return {"rows": [], "note": "날짜는 YYYY-MM-DD"}
    hh, mm = 6 + h(num, "hh") % 16, (h(num, "mm") % 12) * 5
    dep_at = dt.datetime.combine(d, dt.time(hh, mm), KST)
    delay = (h(num, date, "delay") % 6) * 10 if h(num, date) % 3 == 0 else 0
    code, name = AIRPORTS[h(num) % len(AIRPORTS)]
    t = time.time()
    real = dep_at.timestamp() + delay * 60
    status = ("Canceled" if h(num, date, "cx") % 17 == 0 else
              "Expected" if t < real - 3 * 3600 else "CheckIn" if t < real - 3600 else "Boarding" if t < real - 900 else
              "GateClosed" if t < real else "EnRoute" if t < real + 3 * 3600 else "Arrived")
    fmt = lambda x: x.strftime("%Y-%m-%d %H:%M%z")
    arr_at = dep_at + dt.timedelta(hours=2 + h(num) % 4)
    return {"rows": [{"number": num, "status": status, "airline": AIRLINES.get(num[:2], num[:2]),
                      "dep": {"airport": "ICN", "name": "인천", "sched": fmt(dep_at),
                              "revised": fmt(dep_at + dt.timedelta(minutes=delay)) if delay else "",
                              "terminal": "T1" if h(num) % 2 else "T2", "gate": str(10 + h(num, date, "gate") % 120),
                              "delay_min": delay},
                      "arr": {"airport": code, "name": name, "sched": fmt(arr_at), "baggage": str(h(num, "belt") % 20 + 1)}}]}


SOLAR = [((1, 1), "신정"), ((3, 1), "삼일절"), ((5, 5), "어린이날"), ((6, 6), "현충일"), ((8, 15), "광복절"),
         ((10, 3), "개천절"), ((10, 9), "한글날"), ((12, 25), "성탄절")]


def k_holidays(q):
    try:
        start = dt.date.fromisoformat(one(q, "from") or today().isoformat())
    except ValueError:
        start = today()
    limit = int(one(q, "limit", "5") or 5)
    rows = []
    for y in (start.year, start.year + 1):
        for (m, d), name in SOLAR:
            day = dt.date(y, m, d)
            if day >= start:
                rows.append({"date": day.isoformat(), "name": name})
    return {"rows": rows[:limit], "note": "음력 공휴일(설·추석·부처님오신날)은 대체 서버가 셈하지 않음"}


def k_airport(q):
    slot = int(time.time() // 600)
    rows = [{"terminal": t, "gate": f"출국장 {g}", "wait_min": h(t, g, slot) % 45, "people": h(t, g, slot, "p") % 900}
            for t, gates in (("T1", (1, 2, 3, 4, 5, 6)), ("T2", (1, 2))) for g in gates]
    parking = [{"name": n, "free": h(n, slot) % 3000} for n in ("T1 단기", "T1 장기", "T2 단기", "T2 장기")]
    return {"rows": rows, "parking": parking, "at": int(time.time())}


LEVELS = ["", "여행유의", "여행자제", "출국권고", "여행금지"]


def k_travel(q):
    c = one(q, "country").strip()
    if not c:
        return {"rows": [], "note": "나라가 필요함"}
    rows = []
    for i, region in enumerate(["전 지역"] + ([f"{c} 국경 지역"] if h(c) % 3 == 0 else [])):
        lv = 1 + (h(c, region) % 4 if i else h(c) % 2)
        rows.append({"country": c, "region": region, "level": lv, "level_name": LEVELS[lv], "remark": f"{region}: {LEVELS[lv]} 단계"})
    return {"rows": rows}


def k_festival(q):
    area = one(q, "area").strip() or one(q, "query").strip() or "전국"
    rows = []
    for i, kind in enumerate(["꽃", "음식", "빛", "음악"]):
        s = today() + dt.timedelta(days=(h(area, kind) % 30) - 15)
        rows.append({"title": f"{area} {kind} 축제", "addr": f"{area} 일대", "start_d": ymd(s),
                     "end_d": ymd(s + dt.timedelta(days=2 + h(area, kind, "len") % 10))})
    return {"rows": rows}


def k_lh(q):
    area = one(q, "area").strip() or "전국"
    return {"rows": [{"title": f"{area} {k} 입주자 모집", "area": area, "kind": k,
                      "start": (today() - dt.timedelta(days=h(area, k) % 10)).isoformat(),
                      "end": (today() + dt.timedelta(days=5 + h(area, k) % 20)).isoformat(),
                      "url": f"https://apply.lh.or.kr/?q={h(area, k)}"} for k in ("행복주택", "국민임대", "공공분양")]}


def k_drug(q):
    name = one(q, "name").strip()
    if not name:
        return {"rows": [], "note": "약 이름이 필요함"}
    return {"rows": [{"name": name, "company": f"제약사 {h(name) % 90 + 10}",
                      "effect": f"{name} 의 효능(대체 서버 자료)", "usage": f"{name} 은 설명서의 용법대로",
                      "caution": f"{name} 복용 전 설명서의 주의사항 확인"}]}


def k_benefit(q):
    query = one(q, "query").strip() or "생활"
    return {"rows": [{"name": f"{query} 지원 {i + 1}", "org": f"기관 {h(query, i) % 50 + 1}",
                      "summary": f"{query} 관련 지원(대체 서버 자료)", "url": f"https://www.gov.kr/portal/rcvfvrSvc/dtlEx/{h(query, i) % 10 ** 9}"}
                     for i in range(3)]}


def k_news(q):
    topic, query = one(q, "topic").strip(), one(q, "query").strip()
    words = " ".join(w for w in (topic, query) if w) or "주요"
    t = int(time.time())
    return {"rows": [{"title": f"[{words}] 소식 {i + 1}", "source": f"언론사 {h(words, i) % 20 + 1}",
                      "url": f"https://news.example.org/{h(words, i, today())}", "summary": f"{words} 관련 기사 요약 {i + 1}",
                      "at": t - (h(words, i) % 7200)} for i in range(4)], "at": t}


def k_prices(q):
    query = one(q, "query").strip() or "인기 상품"
    rows = []
    for i in range(3):
        p = 10000 + h(query, i) % 500000
        rows.append({"name": f"{query} {i + 1}", "price": p, "low90": int(p * (0.8 + (h(query, i, "l") % 20) / 100)),
                     "chg7": f"{((h(query, i, today()) % 21) - 10):+d}%", "at": int(time.time()) - h(query, i) % 10800})
    return {"rows": rows, "at": int(time.time())}


def k_flights(q):
    to = one(q, "to").strip() or "도쿄"
    return {"rows": [{"to": to, "date": (today() + dt.timedelta(days=7 * (i + 1))).isoformat(),
                      "price": 90000 + h(to, i) % 600000, "airline": list(AIRLINES.values())[h(to, i) % len(AIRLINES)],
                      "stops": h(to, i, "s") % 2, "url": f"https://flights.example.org/{h(to, i)}"} for i in range(3)]}


def k_idol(q):
    what, name = one(q, "what"), one(q, "name").strip()
    if what == "news" and "티켓" in name:
        who = name.split(" 콘서트")[0].split(" 티켓")[0]
        d = today() + dt.timedelta(days=3 + h(name) % 5)
        return {"rows": [{"title": f"{who} 단독 콘서트, {d.month}월 {d.day}일 오후 8시 티켓 오픈",
                          "desc": f"{who}가 단독 콘서트를 연다. {who}는 팬클럽 선예매 뒤 일반 예매를 연다.",
                          "link": f"https://news.example.org/{h(name, 'ticket')}", "date": today().isoformat(),
                          "src": "대체 서버"}]}
    if what == "news":
        return {"rows": [{"title": f"{name}, 새 소식 {i + 1}", "desc": f"{name}가 새 소식을 전했다. {name}는 곧 무대에 선다.",
                          "link": f"https://news.example.org/{h(name, i)}",
                          "date": (today() - dt.timedelta(days=i)).isoformat(), "src": "대체 서버"} for i in range(2)]}
    if what == "albums":
        return {"rows": [{"title": f"{name} {i + 1}st Album", "date": (today() - dt.timedelta(days=100 * i + 10)).isoformat(),
                          "image": "", "link": f"https://music.example.org/{h(name, i)}", "kind": "album", "src": "대체 서버"}
                         for i in range(2)]}
    return {"rows": [], "note": f"'{what}' 자료 없음(대체 서버)"}


def k_rtms(q):
    kind, lawd, ym = one(q, "kind"), one(q, "lawd"), one(q, "ym")
    items = []
    for i in range(3):
        f = {"aptNm": f"{lawd} {i + 1}단지", "umdNm": f"{lawd}동", "excluUseAr": str(59 + 25 * i),
             "floor": str(1 + h(lawd, ym, i) % 20), "dealYear": ym[:4], "dealMonth": str(int(ym[4:6] or 1)),
             "dealDay": str(1 + h(lawd, ym, i, "d") % 28)}
        if kind == "rent":
            f.update(deposit=f"{20000 + h(lawd, ym, i) % 60000:,}", monthlyRent=str(h(lawd, ym, i) % 2 * (30 + i * 20)))
        else:
            f.update(dealAmount=f"{50000 + h(lawd, ym, i) % 150000:,}")
        items.append("<item>" + "".join(f"<{k}>{v}</{k}>" for k, v in f.items()) + "</item>")
    return {"rows": [], "xml": "<response><body><items>" + "".join(items) + "</items></body></response>"}


def k_foreign_center(q):
    sido, gu, typ = one(q, "sido"), one(q, "gu"), one(q, "type") or "센터"
    rows = []
    for i in range(3):
        la, lo = spot(f"{sido}{gu}{typ}{i}", gu or sido)
        rows.append({"name": f"{gu or sido} 외국인 {typ} {i + 1}", "type": typ, "addr": f"{sido} {gu}", "tel": f"1345-{i}",
                     "lat": la, "lon": lo, "hours": "09:00-18:00", "langs": "en, zh, vi", "url": "", "src": "대체 서버"})
    return {"rows": rows}


def k_boxoffice(q):
    day = one(q, "date") or ymd(today() - dt.timedelta(days=1))
    items = [{"rank": i + 1, "title": f"{day} 박스오피스 {i + 1}위 영화", "openDt": (today() - dt.timedelta(days=h(day, i) % 40)).isoformat(),
              "audiAcc": h(day, i) % 3000000} for i in range(10)]
    return {"items": items}


# ── movies: TMDB / KMDb / OMDb / Streaming Availability / Netflix shapes ─────────────

def tmdb_item(kind, tid, title, seed="", genres=(28, 35, 18, 878, 53)):
    TITLES[tid] = (kind, title)
    date = (today() - dt.timedelta(days=h(tid, "d") % 3000)).isoformat()
    o = {"id": tid, "media_type": kind, "overview": f"{title} 줄거리(대체 서버)", "poster_path": f"/p{tid}.jpg",
         "vote_average": round(5 + (h(tid) % 50) / 10, 1), "vote_count": 10 + h(tid) % 5000,
         "popularity": h(tid, "pop") % 1000 / 10, "genre_ids": [genres[h(tid, seed) % len(genres)]]}
    if kind == "tv":
        o.update(name=title, original_name=title, first_air_date=date)
    else:
        o.update(title=title, original_title=title, release_date=date)
    return o


def k_tmdb(q):
    path = one(q, "path")
    parts = [p for p in path.split("/") if p]
    if parts[:1] == ["search"]:
        query = one(q, "query").strip()
        kinds = ["movie", "tv"] if parts[1:] == ["multi"] else parts[1:2]
        return {"results": [tmdb_item(k, h(k, query) % 900000 + 1000, query) for k in kinds if query]}
    if path == "/configuration":
        return {"images": {"secure_base_url": "https://image.tmdb.org/t/p/"}}
    if parts[:1] == ["discover"] or path == "/movie/now_playing":
        kind = parts[1] if parts[0] == "discover" else "movie"
        seed = json.dumps(sorted((k, v) for k, v in q.items() if k != "path"))
        asked = tuple(int(g) for g in one(q, "with_genres").replace(",", "|").split("|") if g.isdigit())
        return {"results": [tmdb_item(kind, h(seed, i) % 900000 + 1000, f"추천 작품 {h(seed, i) % 1000}", seed,
                                      asked or (28, 35, 18, 878, 53)) for i in range(6)]}
    if parts[:1] == ["watch"]:
        return {"results": [{"provider_id": 8, "provider_name": "Netflix"}, {"provider_id": 337, "provider_name": "Disney Plus"},
                            {"provider_id": 350, "provider_name": "Apple TV Plus"}, {"provider_id": 119, "provider_name": "Amazon Prime Video"}]}
    if len(parts) >= 2 and parts[0] in ("movie", "tv") and parts[1].isdigit():
        kind, tid = parts[0], int(parts[1])
        title = TITLES.get(tid, (kind, f"작품 {tid}"))[1]
        prov = {"results": {"KR": {"flatrate": [{"provider_name": ["Netflix", "Disney Plus", "Apple TV Plus"][tid % 3]}]}}}
        if parts[2:] == ["watch", "providers"]:
            return prov
        if parts[2:] == ["external_ids"]:
            return {"imdb_id": f"tt{tid:07d}"}
        if parts[2:] == ["recommendations"]:
            return {"results": [tmdb_item(kind, h(tid, i) % 900000 + 1000, f"{title} 비슷한 작품 {i + 1}") for i in range(4)]}
        o = tmdb_item(kind, tid, title)
        o.update({"runtime": 90 + tid % 60, "credits": {"cast": [{"name": f"배우 {tid % 97 + i}"} for i in range(3)],
                                                         "crew": [{"job": "Director", "name": f"감독 {tid % 89}"}]},
                  "videos": {"results": [{"site": "YouTube", "key": f"k{tid}", "type": "Trailer", "iso_639_1": "ko"}]},
                  "watch/providers": prov, "external_ids": {"imdb_id": f"tt{tid:07d}"}, "imdb_id": f"tt{tid:07d}",
                  "genres": [{"id": g} for g in o.pop("genre_ids")]})
        return o
    return {"results": []}


def k_kmdb(q):
    query, year = one(q, "query").strip(), one(q, "year")
    y = year if len(year) == 4 else str(today().year - h(query) % 20)
    res = [{"title": f" !HS {query} !HE ", "titleEng": "", "titleOrg": query, "prodYear": y, "repRlsDate": f"{y}0{1 + h(query) % 9}15",
            "posters": f"http://file.example.org/poster/{h(query)}.jpg", "genre": "드라마", "runtime": str(100 + h(query) % 40),
            "rating": "15세관람가", "kmdbUrl": f"https://www.kmdb.or.kr/db/kor/detail/movie/{h(query) % 99999}",
            "plots": {"plot": [{"plotLang": "한국어", "plotText": f"{query} 줄거리(대체 서버)"}]},
            "directors": {"director": [{"directorNm": f"감독 {h(query) % 89}"}]},
            "actors": {"actor": [{"actorNm": f"배우 {h(query) % 97 + i}"} for i in range(3)]}}] if query else []
    return {"Data": [{"Result": res}]}


def k_omdb(q):
    i = one(q, "i")
    if not i.startswith("tt"):
        return {"Response": "False", "Error": "Incorrect IMDb ID."}
    return {"Response": "True", "imdbRating": f"{5 + h(i) % 50 / 10:.1f}", "Metascore": str(40 + h(i, "m") % 60),
            "Ratings": [{"Source": "Rotten Tomatoes", "Value": f"{h(i, 'rt') % 101}%"}]}


SA_SERVICES = ["netflix", "disney", "prime", "apple", "mubi"]


def sa_show(title, sid, services, kind="movie"):
    svc = services[h(sid) % len(services)] if services else SA_SERVICES[h(sid) % 5]
    year = today().year - h(sid) % 15
    o = {"id": str(sid), "title": title, "originalTitle": title, "showType": "series" if kind == "series" else "movie",
         "imdbId": f"tt{sid % 10 ** 7:07d}", "tmdbId": f"{'tv' if kind == 'series' else 'movie'}/{sid % 900000 + 1000}",
         "rating": 50 + h(sid) % 50, "overview": f"{title} 줄거리(대체 서버)", "runtime": 80 + h(sid) % 70,
         "genres": [{"id": ["drama", "comedy", "action", "thriller"][h(sid, 'g') % 4]}],
         "imageSet": {"verticalPoster": {"w360": f"https://img.example.org/{sid}.jpg"}},
         "streamingOptions": {"kr": [{"service": {"id": svc}, "type": t, "link": f"https://www.{svc}.com/title/{sid % 10 ** 8}"}
                                     for t in (["buy", "subscription"] if h(sid) % 2 else ["subscription"])]}}
    o["releaseYear" if kind != "series" else "firstAirYear"] = year
    if kind == "series":
        o["seasonCount"] = 1 + h(sid) % 4
    return o


def k_sa(q):
    path = one(q, "path")
    services = [s for s in one(q, "catalogs").split(",") if s]
    kind = one(q, "show_type") or "movie"
    if path == "/shows/search/title":
        title = one(q, "title").strip()
        return {"shows": [sa_show(title, h("sa", title), services, kind)] if title else []}
    if path == "/shows/search/filters":
        seed = f"{one(q, 'genres')}|{kind}|{one(q, 'catalogs')}|{one(q, 'order_by')}"
        return {"shows": [sa_show(f"{one(q, 'genres') or '인기'} 작품 {h(seed, i) % 1000}", h(seed, i), services, kind) for i in range(6)],
                "hasMore": False}
    if path == "/changes":
        seed = f"{one(q, 'catalogs')}|{one(q, 'item_type')}|{kind}|{today()}"
        shows, changes = {}, []
        for i in range(5):
            sid = h(seed, i)
            shows[str(sid)] = sa_show(f"새 작품 {sid % 1000}", sid, services, kind if kind == "series" else "movie")
            changes.append({"changeType": "new", "showId": str(sid), "timestamp": int(time.time()) - i * 86400})
        return {"changes": changes, "shows": shows}
    return {"shows": []}


def k_netflix(q):
    i = one(q, "id")
    return {"rows": [{"details": {"isOriginal": h(i) % 2 == 0, "maturity": {"rating": {"value": ["전체", "12", "15", "청불"][h(i) % 4]}}}}]}


KINDS = {n[2:]: f for n, f in globals().items() if n.startswith("k_")}


# Korean regions' centres (the seat of each 시·도, Seoul's 25 구, some of 경기도's 시): the names a place is
# asked by (Korean and romanized), its 시·도, 시·군 and 구, latitude and longitude. Seoul's 구 come first.
SEOUL = ("종로 Jongno 37.5735 126.9790|중구 Jung-gu 37.5641 126.9979|용산 Yongsan 37.5326 126.9905|"
         "성동 Seongdong 37.5634 127.0369|광진 Gwangjin 37.5385 127.0823|동대문 Dongdaemun 37.5744 127.0396|"
         "중랑 Jungnang 37.6066 127.0927|성북 Seongbuk 37.5894 127.0167|강북 Gangbuk 37.6397 127.0256|"
         "도봉 Dobong 37.6688 127.0471|노원 Nowon 37.6542 127.0568|은평 Eunpyeong 37.6027 126.9291|"
         "서대문 Seodaemun 37.5791 126.9368|마포 Mapo 37.5663 126.9019|양천 Yangcheon 37.5170 126.8665|"
         "강서 Gangseo 37.5509 126.8495|구로 Guro 37.4954 126.8874|금천 Geumcheon 37.4519 126.9020|"
         "영등포 Yeongdeungpo 37.5264 126.8962|동작 Dongjak 37.5124 126.9393|관악 Gwanak 37.4784 126.9516|"
         "서초 Seocho 37.4837 127.0324|강남 Gangnam 37.5172 127.0473|송파 Songpa 37.5145 127.1059|강동 Gangdong 37.5301 127.1238")
REGIONS = [((ko, en), "서울특별시", "", ko if ko.endswith("구") else ko + "구", float(la), float(lo))
           for ko, en, la, lo in (r.split() for r in SEOUL.split("|"))] + [(tuple(n.split()), *r) for n, *r in (
    ("서울 Seoul", "서울특별시", "", "중구", 37.5663, 126.9779), ("부산 Busan", "부산광역시", "", "연제구", 35.1798, 129.0750),
    ("대구 Daegu", "대구광역시", "", "중구", 35.8714, 128.6014), ("인천 Incheon", "인천광역시", "", "남동구", 37.4563, 126.7052),
    ("광주 Gwangju", "광주광역시", "", "서구", 35.1601, 126.8514), ("대전 Daejeon", "대전광역시", "", "서구", 36.3504, 127.3845),
    ("울산 Ulsan", "울산광역시", "", "남구", 35.5384, 129.3114), ("세종 Sejong", "세종특별자치시", "", "", 36.4800, 127.2890),
    ("경기 Gyeonggi", "경기도", "수원시", "", 37.2636, 127.0286), ("강원 Gangwon", "강원특별자치도", "춘천시", "", 37.8813, 127.7298),
    ("충북 Chungbuk", "충청북도", "청주시", "", 36.6424, 127.4890), ("충남 Chungnam", "충청남도", "홍성군", "", 36.6588, 126.6728),
    ("전북 Jeonbuk", "전북특별자치도", "전주시", "", 35.8242, 127.1480), ("전남 Jeonnam", "전라남도", "무안군", "", 34.8161, 126.4629),
    ("경북 Gyeongbuk", "경상북도", "안동시", "", 36.5684, 128.7294), ("경남 Gyeongnam", "경상남도", "창원시", "", 35.2279, 128.6811),
    ("제주 Jeju", "제주특별자치도", "제주시", "", 33.4996, 126.5312), ("안산 Ansan", "경기도", "안산시", "", 37.3219, 126.8309),
    ("성남 Seongnam", "경기도", "성남시", "", 37.4201, 127.1267), ("고양 Goyang", "경기도", "고양시", "", 37.6584, 126.8320),
    ("용인 Yongin", "경기도", "용인시", "", 37.2411, 127.1776), ("부천 Bucheon", "경기도", "부천시", "", 37.5034, 126.7660))]


def region(text):
    """The region of REGIONS whose name is in text (the longest such name), or None."""
    found = [(len(n), -i, r) for i, r in enumerate(REGIONS) for n in r[0] if n.lower() in text.lower()]
    return max(found)[2] if found else None


def geocode(q):
    query = one(q, "query").strip()
    if not query:
        return {"documents": []}
    # A region's name is at its centre; other names keep their computed spot.
    r = region(query)
    la, lo = r[4:] if r else spot(query)
    return {"documents": [{"address_name": query, "y": f"{la:.6f}", "x": f"{lo:.6f}"}]}


def coord2region(q):
    """The region of the table whose centre is nearest (x, y), as Kakao's coord2regioncode names it."""
    y, x = float(one(q, "y", "0")), float(one(q, "x", "0"))
    _, sido, si, gu, la, lo = min(REGIONS, key=lambda r: (r[4] - y) ** 2 + ((r[5] - x) * 0.8) ** 2)
    two = " ".join(p for p in (si, gu) if p)
    return {"documents": [{"region_type": "H", "address_name": f"{sido} {two}".strip(), "region_1depth_name": sido,
                           "region_2depth_name": two, "region_3depth_name": "", "y": f"{la:.6f}", "x": f"{lo:.6f}"}]}


class Handler(BaseHTTPRequestHandler):
    def _send(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def _signed(self):
        i, ts, sig = (self.headers.get(k, "") for k in ("x-kimchi-id", "x-kimchi-ts", "x-kimchi-sig"))
        if not (ts and sig):
            return False
        want = hmac.new((i or "-").encode(), f"{ts}\n{self.path}".encode(), hashlib.sha256).hexdigest()
        return hmac.compare_digest(want, sig)

    def do_GET(self):
        u = urlsplit(self.path)
        q = parse_qs(u.query)
        if u.path == "/health":
            return self._send(200, {"ok": True, "upstreams": {f"{k}Configured": True for k in (
                "assembly", "coupang", "hrfco", "neisSchoolMeal", "kamis", "komsa", "kopis", "kmaOpenApi", "koreanLaw",
                "krx", "data4library", "foodsafetyKorea", "seoulOpenApi", "askSeoulWeatherRisk")}})
        if not self._signed():
            return self._send(401, {"error": "bad signature"})
        if u.path == "/v1/kakao-local/geocode":
            return self._send(200, geocode(q))
        if u.path == "/v1/kakao-local/coord2region":
            return self._send(200, coord2region(q))
        if u.path.startswith("/v1/data/"):
            kind = u.path[len("/v1/data/"):]
            f = KINDS.get(kind)
            if f is None:
                return self._send(404, {"error": f"unknown kind {kind}"})
            return self._send(200, f(q))
        self._send(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("data_stub: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print(f"LISTENING {srv.server_address[1]}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
