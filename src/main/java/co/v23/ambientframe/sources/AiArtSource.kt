package co.v23.ambientframe.sources

import co.v23.ambientframe.data.AiSettings
import java.net.URLEncoder
import kotlin.random.Random

/**
 * AI-generated art from the Pollinations endpoint: a GET with the prompt
 * in the path returns an image directly. Prompts rotate from a configurable
 * set plus an optional global style suffix.
 */
class AiArtSource(private val settings: AiSettings) : ImageSource {
    /**
     * A random starting index means separate instances don't all begin on the same prompt.
     */
    private var index = Random.nextInt(0, 1000)

    override suspend fun next(width: Int, height: Int): ImageItem? {
        // Blank prompts are skipped; if none remain, no image is produced.
        val prompts = settings.prompts.filter { it.isNotBlank() }
        if (prompts.isEmpty()) return null
        val prompt = prompts[index++ % prompts.size]
        val full = listOf(prompt, settings.style).filter { it.isNotBlank() }
            .joinToString(", ")
        // Scale down so the longer side is at most 1920px (each side at least
        // 256px), and vary the seed so repeats differ.
        val scale = 1920.0 / maxOf(width, height).coerceAtLeast(1)
        // Example: 3840x2160 becomes 1920x1080, while 100x100 is raised to 256x256.
        val w = (width * minOf(1.0, scale)).toInt().coerceAtLeast(256)
        val h = (height * minOf(1.0, scale)).toInt().coerceAtLeast(256)
        val seed = Random.nextInt(1, 1_000_000)
        // URLEncoder turns spaces into '+', which is not a space in a URL path.
        val encoded = URLEncoder.encode(full, "UTF-8").replace("+", "%20")
        val url = "https://image.pollinations.ai/prompt/$encoded" +
            "?width=$w&height=$h&seed=$seed&nologo=true"
        return ImageItem(
            model = url,
            caption = prompt.replaceFirstChar { it.uppercase() },
            credit = "Generated image",
            source = "AI art · Pollinations",
        )
    }
}
