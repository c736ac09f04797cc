package com.dalvodex.kimchi.tools.kskill

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * KATEC TM 좌표와 WGS84 위경도 간 변환.
 *
 * KATEC: Bessel 1841 타원체(a=6377397.155), k0=0.9999, lat0=38N, lon0=128E, E=400000, N=600000.
 * 타원체 간 변환은 헬머트 7변수식:
 *   DX=-115.8m, DY=474.99m, DZ=674.11m, RX=+0.00032222", RY=-0.00064167", RZ=-0.00045278", S=6.43ppm.
 */
object Katec {
    private const val A_B = 6377397.155          // Bessel 1841
    private const val F_B = 0.003342773182174806
    private const val A_W = 6378137.0            // WGS84
    private const val F_W = 0.0033528106647474805
    private const val DX = -115.8
    private const val DY = 474.99
    private const val DZ = 674.11
    /**
     * These values are degrees and are converted to radians here. The rotation formulas treat them
     * as small angles.
     */
    private val RX = Math.toRadians(0.0003222222222222222)
    private val RY = Math.toRadians(-0.0006416666666666667)
    private val RZ = Math.toRadians(-0.00045277777777777775)
    private const val S = 6.43e-6

    /** WGS84 [lat, lon] → KATEC TM [x, y] 미터. */
    fun fromWgs84(lat: Double, lon: Double): Pair<Double, Double> {
        // Must equal 2F−F² for each ellipsoid and match the copies in toWgs84.
        val e2W = 0.0066943799901413165   // WGS84 제1이심률 제곱
        val e2B = 0.006674372231802145    // Bessel 제1이심률 제곱
        val lr = Math.toRadians(lat)
        val lor = Math.toRadians(lon)
        // WGS84 타원체 곡률 반경 N, 3D 좌표
        val nW = A_W / sqrt(1 - sin(lr).pow(2) * e2W)
        val xW = cos(lr) * nW * cos(lor)
        val yW = cos(lr) * nW * sin(lor)
        val zW = nW * (1 - e2W) * sin(lr)
        // 역 Helmert (WGS84→Bessel)
        val dx = xW - DX
        val dy = yW - DY
        val dz = zW - DZ
        // Inverse of the Helmert step in toWgs84: the translation is removed first, then the
        // rotation is applied with its signs flipped and the scale undone by dividing by 1+S.
        val xB = (RZ * dy + dx - RY * dz) * (1 / (1 + S))
        val yB = (-RZ * dx + dy + RX * dz) * (1 / (1 + S))
        val zB = (RY * dx - RX * dy + dz) * (1 / (1 + S))
        // Bessel 타원체 좌표→위도/경도 (6회 반복)
        val p = sqrt(xB * xB + yB * yB)
        // The start value already corrects for ellipsoid flattening, so six fixed-point passes are
        // enough for a stable latitude.
        var latTm = atan2(zB, p * (1 - e2B))
        repeat(6) {
            val nB = A_B / sqrt(1 - sin(latTm).pow(2) * e2B)
            latTm = atan2(nB * e2B * sin(latTm) + zB, p)
        }
        val lonTm = atan2(yB, xB)

        // Bessel TM 투영: lat0=38N lon0=128E k0=0.9999 E=400000 N=600000
        val lat0 = Math.toRadians(38.0)
        val lon0 = Math.toRadians(128.0)
        val k0 = 0.9999
        val ep2 = e2B / (1 - e2B)
        val nT = A_B / sqrt(1 - sin(latTm).pow(2) * e2B)
        val tT = tan(latTm).pow(2)
        val eta2 = cos(latTm).pow(2) * ep2
        val l = (lonTm - lon0) * cos(latTm)
        val wOff = (1 - tT + eta2) * l.pow(3) / 6
        val yOff = (5 - 18 * tT + tT * tT + 72 * eta2 - 58 * ep2) * l.pow(5) / 120
        // fromWgs84M always scales by A_B, so it gives correct results only with the Bessel e2.
        val mDiff = fromWgs84M(e2B, latTm) - fromWgs84M(e2B, lat0)
        val yTm = 600000.0 + k0 * (mDiff + tan(latTm) * nT *
            (l * l / 2 + (5 - tT + 9 * eta2 + 4 * eta2 * eta2) * l.pow(4) / 24 +
             (61 - 58 * tT + tT * tT + 600 * eta2 - 330 * ep2) * l.pow(6) / 720))
        val xTm = 400000.0 + k0 * nT * (l + wOff + yOff)
        return Pair(xTm, yTm)
    }

    /** KATEC TM [x, y] → WGS84 [lat, lon] 도. */
    fun toWgs84(x: Double, y: Double): Pair<Double, Double> {
        val e2B = 0.006674372231802145    // Bessel 제1이심률 제곱
        val e2W = 0.0066943799901413165   // WGS84 제1이심률 제곱
        // This is the second eccentricity squared, the same quantity as ep2 in fromWgs84.
        val e4B = e2B / (1 - e2B)
        val lat0 = Math.toRadians(38.0)
        val lon0 = Math.toRadians(128.0)
        val k0 = 0.9999

        // 기준 위도의 자오선 호장과 footpoint latitude
        val m0 = fromWgs84M(e2B, lat0)
        // Meridian distance of the footpoint, using the same false northing and k0 as fromWgs84.
        val m_ = m0 + (y - 600000.0) / k0
        val mu1 = m_ / (A_B * (1 - e2B / 4 - 3 * e2B * e2B / 64 - 5 * e2B.pow(3) / 256))
        val e1 = (1 - sqrt(1 - e2B)) / (1 + sqrt(1 - e2B))
        val fp = mu1 +
            (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu1) +
            (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu1) +
            (151 * e1.pow(3) / 96) * sin(6 * mu1) +
            (1097 * e1.pow(4) / 512) * sin(8 * mu1)
        val nT = A_B / sqrt(1 - e2B * sin(fp).pow(2))
        val tT = tan(fp).pow(2)
        val cT = cos(fp).pow(2) * e4B
        val rT = A_B * (1 - e2B) / (1 - e2B * sin(fp).pow(2)).pow(1.5)
        val d1 = (x - 400000.0) / (k0 * nT)

        // Bessel geodetic in TM 역변환
        val fpPhi = fp - nT * tan(fp) / rT *
            (d1 * d1 / 2 -
             (5 + 3 * tT + 10 * cT - 4 * cT * cT - 9 * e4B) * d1.pow(4) / 24 +
             (61 + 90 * tT + 298 * cT + 45 * tT * tT - 252 * e4B - 3 * cT * cT) * d1.pow(6) / 720)
        val leO = lon0 + (d1 -
            (1 + 2 * tT + cT) * d1.pow(3) / 6 +
            (5 - 2 * cT + 28 * tT - 3 * cT * cT + 8 * e4B + 24 * tT * tT) * d1.pow(5) / 120) / cos(fp)
        // Bessel 좌표
        val nT2 = A_B / sqrt(1 - sin(fpPhi).pow(2) * e2B)
        val xB = cos(fpPhi) * nT2 * cos(leO)
        val yB = cos(fpPhi) * nT2 * sin(leO)
        val zB = nT2 * (1 - e2B) * sin(fpPhi)
        // Helmert (Bessel→WGS84)
        val xW = (xB - RZ * yB + RY * zB) * (1 + S) + DX
        val yW = (RZ * xB + yB - RX * zB) * (1 + S) + DY
        val zW = (-RY * xB + RX * yB + zB) * (1 + S) + DZ

        // WGS84 좌표→위도/경도 (6회 반복)
        val pW = sqrt(xW * xW + yW * yW)
        var lat = atan2(zW, pW * (1 - e2W))
        repeat(6) {
            val nW = A_W / sqrt(1 - e2W * sin(lat).pow(2))
            lat = atan2(zW + e2W * nW * sin(lat), pW)
        }
        val lng = atan2(yW, xW)
        // The result is in degrees. The input is in KATEC metres.
        return Pair(Math.toDegrees(lat), Math.toDegrees(lng))
    }

    /** Bessel 타원체의 자오선 호장 M. */
    private fun fromWgs84M(e2: Double, phi: Double): Double =
        A_B * (
            (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2.pow(3) / 256) * phi -
            (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2.pow(3) / 1024) * sin(2 * phi) +
            (15 * e2 * e2 / 256 + 45 * e2.pow(3) / 1024) * sin(4 * phi) -
            (35 * e2.pow(3) / 3072) * sin(6 * phi)
        )

    /**
     * `/opinet/around` URL 의 WGS84 좌표 파라미터를 KATEC x, y 로 바꾼다.
     * 좌표를 찾지 못하면 URL 을 그대로 돌려준다.
     */
    fun fixOpinetUrl(url: String): String {
        if (!url.contains("/opinet/around")) return url
        // 다양한 파라미터 형식 지원: lat/lng, lat/lon, latitude/longitude, x/y (x/y 는 위경도 범위일 때만)
        fun q(k: String) = Regex("[?&]$k=([-0-9.]+)").find(url)?.groupValues?.get(1)?.toDoubleOrNull()
        // x and y count as degrees only inside these ranges. For example, y=550000 fails the
        // check, and the URL comes back unchanged.
        val lat: Double? = q("lat") ?: q("latitude") ?: q("y")?.takeIf { it in 30.0..45.0 }
        if (lat == null) return url
        val lng: Double? = q("lng") ?: q("lon") ?: q("longitude") ?: q("x")?.takeIf { it in 120.0..135.0 }
        if (lng == null) return url
        val (x, y) = fromWgs84(lat, lng)
        // 기존 좌표 파라미터 완전 제거 (lat/lng/lon/latitude/longitude/x/y)
        var clean = url
            .replace(Regex("([?&])(lat|latitude|lng|lon|longitude|x|y)=[-0-9.]+"), "$1")
            .replace(Regex("[?&]+$"), "")
            .replace(Regex("\\?&+"), "?")
            .replace(Regex("&{2,}"), "&")
        // KATEC x, y 만 새로 추가
        val sep = if ('?' in clean) "&" else "?"
        // Locale.US keeps '.' as the decimal mark whatever the default locale is.
        return clean + sep + String.format(Locale.US, "x=%.1f&y=%.1f", x, y)
    }
}
