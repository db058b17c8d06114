// Stand-in for the native library norviren_barcode_native behind com.norviren.aztec.AztecBarcode
// (not available): a JNI shim that hands the grey image on to zxing-cpp (Debian's libzxing-dev).
// detectAndDecode(buffer, width, height, useReflines, secondFlag): buffer is a direct ByteBuffer
// holding width * height luminance bytes. useReflines asks for the thorough search (the scanner's
// refline mode), secondFlag says the image holds nothing but the code. Returns the bytes of the
// first Aztec code found, or null.
#include <jni.h>

#include <ReadBarcode.h>

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_norviren_aztec_AztecBarcode_detectAndDecode(JNIEnv* env, jobject, jobject buffer, jint width, jint height,
                                                     jboolean useReflines, jboolean secondFlag)
{
	auto* data = static_cast<const uint8_t*>(env->GetDirectBufferAddress(buffer));
	if (data == nullptr || width <= 0 || height <= 0 || env->GetDirectBufferCapacity(buffer) < jlong(width) * height)
		return nullptr;
	ZXing::DecodeHints hints;
	hints.setFormats(ZXing::BarcodeFormat::Aztec).setTryHarder(useReflines).setTryRotate(useReflines).setIsPure(secondFlag);
	ZXing::Result result = ZXing::ReadBarcode({data, width, height, ZXing::ImageFormat::Lum}, hints);
	if (!result.isValid())
		return nullptr;
	const ZXing::ByteArray& bytes = result.bytes();
	jbyteArray out = env->NewByteArray(jsize(bytes.size()));
	env->SetByteArrayRegion(out, 0, jsize(bytes.size()), reinterpret_cast<const jbyte*>(bytes.data()));
	return out;
}
