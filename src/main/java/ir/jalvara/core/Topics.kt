/*
 * Defines the catalog of search topics, each with a display name, icon key, optional hue, mode
 * string and sample queries, split into a primary and a secondary list that are joined into
 * ALL_TOPICS. Mode strings act as lookup keys: asMode checks input against them and falls back to
 * NO_MODE, topicByMode finds the matching topic, and modeName and modeTone derive a label and a
 * color pair from it. Every lookup scans ALL_TOPICS in order and takes the first match, and all
 * seventeen modes here are distinct.
 */
package ir.jalvara.core

/**
 * No topic carries this mode, so topicByMode returns null for it, modeName gives an empty string
 * and modeTone gives the neutral pair.
 */
const val NO_MODE = "hamechi"

/**
 * Primary topics. Entries with a null hue (markets, car) get the neutral tone, and travel and
 * health share hue 266, so their tones are identical.
 */
val TOPICS: List<Topic> = listOf(
    Topic(
        id = "food",
        name = "غذا",
        icon = "food",
        hue = 8,
        mode = "bokhorim",
        samples = listOf(
            "کوبیده زیر ۵۰۰ هزار تومان تو ونک",
            "یه شام ارزون زیر ۳۰۰ هزار تومان",
            "تخم‌مرغ کدوم سوپرمارکت ارزون‌تره؟",
        ),
    ),
    Topic(
        id = "shop",
        name = "خرید کالا",
        icon = "tech",
        hue = 200,
        mode = "bekharim",
        samples = listOf(
            "یه گوشی سامسونگ زیر ۷۰ میلیون تومان",
            "هندزفری بی‌سیم زیر ۳ میلیون تومان",
            "کفش رانینگ مردونه زیر ۵ میلیون تومان",
        ),
    ),
    Topic(
        id = "travel",
        name = "بلیت و هتل",
        icon = "travel",
        hue = 266,
        mode = "travel",
        samples = listOf(
            "بلیت ارزون تهران به مشهد برای پنجشنبه",
            "ویلا تو رامسر برای ۴ نفر، آخر هفته",
            "هتل نزدیک حرم برای دو شب",
        ),
    ),
    Topic(
        id = "health",
        name = "دکتر و دارو",
        icon = "health",
        hue = 266,
        mode = "health",
        samples = listOf(
            "زودترین نوبت متخصص پوست تو تهران",
            "قرص ستیریزین موجوده؟ قیمتش چنده؟",
            "نوبت دندون‌پزشکی تو اصفهان",
        ),
    ),
    Topic(
        id = "learn",
        name = "کتاب و دوره",
        icon = "learn",
        hue = 45,
        mode = "bekhonam",
        samples = listOf(
            "ملت عشق رو از کجا ارزون‌تر بخرم؟",
            "یه کتاب صوتی برای توی راه",
            "دوره‌ی پایتون برای کسی که تازه شروع کرده",
        ),
    ),
    Topic(
        id = "markets",
        name = "طلا و ارز",
        icon = "markets",
        hue = null,
        mode = "markets",
        samples = listOf(
            "طلا و سکه امروز چنده؟",
            "دلار و یورو الان چنده؟",
            "نمودار بیت‌کوین تو یه ماه گذشته",
        ),
    ),
    Topic(
        id = "car",
        name = "خودرو",
        icon = "car",
        hue = null,
        mode = "car",
        samples = listOf(
            "پژو ۲۰۷ امروز چنده؟",
            "قیمت دنا پلاس، صفر و کارکرده",
            "ماشین کارکرده تا ۱\u066b۵ میلیارد تومان چی بخرم؟",
        ),
    ),
    Topic(
        id = "multi",
        name = "چند کار با هم",
        icon = null,
        hue = 160,
        mode = "chekonam",
        samples = listOf(
            "سفر سه‌روزه به شیراز برای دو نفر، پنجشنبه‌ی بعد",
            "تولد پسر ۸ ساله: هدیه‌ی زیر ۳ میلیون و پیتزا برای ۶ نفر",
            "آخر هفته با ۴ تا دوست می‌ریم رامسر: ویلا و غذا",
        ),
    ),
)

/**
 * Secondary topics. Every entry except style has a null hue and so renders neutral; style reuses
 * hue 200, the same as shop, and so takes the same strong branch in modeTone.
 */
val MORE_TOPICS: List<Topic> = listOf(
    Topic(
        id = "bourse",
        name = "بورس و صندوق",
        icon = "bourse",
        hue = null,
        mode = "bourse",
        samples = listOf(
            "شاخص کل بورس امروز چند شد؟",
            "بهترین صندوق‌های درآمد ثابت کدومن؟",
            "آخرین اطلاعیه‌های کدال فولاد",
        ),
    ),
    Topic(
        id = "style",
        name = "پوشاک و آرایشی",
        icon = "style",
        hue = 200,
        mode = "style",
        samples = listOf(
            "ضدآفتاب برای پوست چرب",
            "یه مانتوی ساده‌ی مشکی تا ۱ میلیون تومان",
            "عسل طبیعی از باسلام",
        ),
    ),
    Topic(
        id = "ads",
        name = "آگهی و دست‌دوم",
        icon = "ads",
        hue = null,
        mode = "ads",
        samples = listOf(
            "آپارتمان دوخوابه برای اجاره تو تهران",
            "یخچال دست‌دوم سالم تا ۴۰ میلیون تومان",
            "لباسشویی کارکرده تو دیوار و شیپور",
        ),
    ),
    Topic(
        id = "map",
        name = "نقشه و ترافیک",
        icon = "map",
        hue = null,
        mode = "map",
        samples = listOf(
            "از تهران تا اصفهان چند ساعت راهه؟",
            "همت الان ترافیکه؟",
            "نزدیک‌ترین پمپ بنزین به میدون ونک",
        ),
    ),
    Topic(
        id = "jobs",
        name = "کار و پروژه",
        icon = "jobs",
        hue = null,
        mode = "jobs",
        samples = listOf(
            "آگهی استخدام برنامه‌نویس پایتون تو تهران",
            "پروژه‌ی فریلنسری طراحی لوگو",
            "کار دورکاری برای مترجم",
        ),
    ),
    Topic(
        id = "news",
        name = "خبر و ورزش",
        icon = "news",
        hue = null,
        mode = "news",
        samples = listOf(
            "امروز چه خبره؟",
            "بازی پرسپولیس و استقلال چند چند شد؟",
            "جدول لیگ برتر فوتبال",
        ),
    ),
    Topic(
        id = "fun",
        name = "فیلم و اپ",
        icon = "fun",
        hue = null,
        mode = "fun",
        samples = listOf(
            "یه فیلم خانوادگی برای آخر هفته",
            "بازی رایگان خوب برای موبایل",
            "یه برنامه‌ی ادیت عکس برای اندروید",
        ),
    ),
    Topic(
        id = "law",
        name = "قانون و مالیات",
        icon = "law",
        hue = null,
        mode = "law",
        samples = listOf(
            "قانون کار درباره‌ی مرخصی استحقاقی چی می‌گه؟",
            "مالیات اجاره‌ی خونه چقدر می‌شه؟",
            "چک برگشتی: قانون چی می‌گه؟",
        ),
    ),
    Topic(
        id = "info",
        name = "تقویم و زلزله",
        icon = "info",
        hue = null,
        mode = "info",
        samples = listOf(
            "ساعت اذان‌های امروز تهران",
            "آخرین زلزله‌های ایران",
            "امروز چندمه و چه مناسبتیه؟",
        ),
    ),
)

/**
 * Built once, with TOPICS first, so on a duplicate mode a primary topic would win. It must stay
 * below both lists, because top-level properties initialize in file order.
 */
val ALL_TOPICS: List<Topic> = TOPICS + MORE_TOPICS

// فقط mode معتبر می‌گذره، بقیه NO_MODE
fun asMode(s: String?): String =
    if (s != null && ALL_TOPICS.any { it.mode == s }) s else NO_MODE

/**
 * Linear first-match search that returns null for NO_MODE and for any unknown string.
 */
fun topicByMode(mode: String): Topic? = ALL_TOPICS.firstOrNull { it.mode == mode }

/**
 * Gives the topic's display name, for example "car" gives "خودرو".
 */
fun modeName(mode: String): String {
    // Short-circuits the NO_MODE case, which would also fall through to an empty string via the
    // null lookup.
    if (mode == NO_MODE) return ""
    return topicByMode(mode)?.name ?: ""
}

// رنگ هر موضوع از hue آن؛ بدون hue رنگ خنثی
fun modeTone(mode: String): ModeTone {
    // h is null for unknown modes, for NO_MODE and for topics whose hue is null (such as
    // "markets"). The elvis then returns a near-grey pair with lightness 0.93 and 0.22 and very
    // low chroma.
    val h = topicByMode(mode)?.hue?.toFloat()
        ?: return ModeTone(
            HColor.oklch(0.93f, 0.008f, 285f),
            HColor.oklch(0.22f, 0.02f, 285f),
        )
    // Soft color uses OKLCH lightness 0.95 and chroma 0.03 at the topic hue.
    val soft = HColor.oklch(0.95f, 0.03f, h)
    // Only hue 200 (shop, style) gets lightness 0.40 and chroma 0.08. Every other hue, for example
    // 8 for food, gets 0.32 and 0.11. The exact float comparison holds because h comes from an
    // Int.
    val strong = if (h == 200f) HColor.oklch(0.40f, 0.08f, h)
    else HColor.oklch(0.32f, 0.11f, h)
    // The order is soft first, then strong, matching the light-then-dark order of the neutral
    // fallback.
    return ModeTone(soft, strong)
}
