/*
 * Turns a numeric position chosen for each setting into SingleAttribute edits (key, value,
 * section, action) and hands them to Config.replace. Most methods take a Config from the caller
 * and only stage edits, so the caller must call applyConfig to write them. ipadView, waterMethod
 * and soundMethod instead open their own file through Config.getFilePath with applicationSelected
 * and apply it at once. Positions map to values through when tables. An unlisted position either
 * falls to an else value or leaves the value null while the action stays set.
 */
package gfx.engine

import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.tools.Config
import com.jalveria.gfxtool.tools.Config.SingleAttribute

/**
 * applicationSelected picks the package whose files Config.getFilePath resolves, and fpsMethod
 * compares it with the Lite package name.
 */
class Engine(private val applicationSelected: String)
{
	/**
	 * Only lightShaft passes actionADD; the rest are built with actionDELETE or the four-argument
	 * form.
	 * This method does not call applyConfig, so writing the file is left to the holder of config.
	 */
	fun firstCallMethod(config: Config)
	{
		// The first two attributes use the four-argument form, so their action is whatever
		// SingleAttribute gives by default.
		val decalBakingMobile = SingleAttribute(config, "diy.SetDecalBakingRTSizeInLobby", "1024", "UserCustom DeviceProfile")
		val mobileSimpleShader = SingleAttribute(config, "r.MobileSimpleShader", "0", "UserCustom DeviceProfile")
		val enablePPR = SingleAttribute(config, "r.Mobile.EnablePPR", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val materialQualitySuperHigh = SingleAttribute(config, "r.MaterialQualitySuperHigh", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val mixFactor = SingleAttribute(config, "landscape.LandscapeMixFactor", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val disFactor = SingleAttribute(config, "r.Landscape.DistanceFactorScale", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val pubg = SingleAttribute(config, "r.PUBGVersion", null, "UserCustom DeviceProfile", Config.actionDELETE)
		// Unlike the other keys marked for deletion, maxLOD carries a value of "0" alongside
		// actionDELETE.
		val maxLOD = SingleAttribute(config, "r.Landscape.MaxLODScale", "0", "UserCustom DeviceProfile", Config.actionDELETE)
		val safeDistance = SingleAttribute(config, "landscape.SafeDistance", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val safeLODLevel = SingleAttribute(config, "landscape.SafeLODLevel", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val maxDistance = SingleAttribute(config, "r.so.MaxDistanceForLandscapeOccluder", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val lightShaft = SingleAttribute(config, "r.LightShaftQuality", "0", "UserCustom DeviceProfile", Config.actionADD)
		val bloom = SingleAttribute(config, "r.bloomQuality", null, "UserCustom DeviceProfile", Config.actionDELETE)
		// All thirteen attributes go into one replace call. maxDistance is listed last here,
		// though it is built before lightShaft.
		config.replace(arrayOf(decalBakingMobile, mobileSimpleShader, enablePPR, materialQualitySuperHigh, mixFactor, disFactor, pubg, maxLOD, safeDistance, safeLODLevel, lightShaft, bloom, maxDistance))
	}

	fun ipadView(position: Int)
	{
		// Opens the UserEngine file under the selected package's Config directory. replace and
		// applyConfig then write this single change straight away.
		val userEngineConfig = Config(Config.getFilePath(applicationSelected, "files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Config", "UserEngine"))
		// Position 0 gives actionDELETE and any other position gives actionADD. The value is the
		// same in both cases.
		val aspectRatioAxisConstraint = SingleAttribute(userEngineConfig, "*AspectRatioAxisConstraint", "AspectRatio_MaintainsYFOV", "/Script/Engine.LocalPlayer", if (position == 0) Config.actionDELETE else Config.actionADD)
		userEngineConfig.replace(arrayOf(aspectRatioAxisConstraint))
		userEngineConfig.applyConfig()
	}

	fun waterMethod(position: Int)
	{
		val userSettingsConfig = Config(Config.getFilePath(applicationSelected, "UserSettings"))
		// The position itself becomes WaterReflectionSetting in the ArtQuality section, so
		// position 2 stores "2".
		val artWaterQuality = SingleAttribute(userSettingsConfig, "WaterReflectionSetting", position.toString(), "ArtQuality", Config.actionADD)
		userSettingsConfig.replace(arrayOf(artWaterQuality))
		userSettingsConfig.applyConfig()
	}

	fun soundMethod(position: Int)
	{
		val soundConfig = Config(Config.getFilePath(applicationSelected, "UserSettings"))
		// The SoundQuality section passes through updateSectionCrypt with false before its
		// attribute is staged and the file is written.
		soundConfig.updateSectionCrypt("SoundQuality", false)
		val userQualitySound = SingleAttribute(soundConfig, "SoundQualityType", position.toString(), "SoundQuality")
		// Position 0 keeps the value and sets actionDELETE. Otherwise the built value is replaced by
		// position minus one, so position 2 stores "1".
		if (position == 0) userQualitySound.action = Config.actionDELETE else userQualitySound.value = (position - 1).toString()
		soundConfig.replace(arrayOf(userQualitySound))
		soundConfig.applyConfig()
	}

	fun gpuOptimizationMethod(position: Int, config: Config)
	{
	}

	fun saveControlsMethod(position: Int, config: Config)
	{
	}

	fun graphicAPI(position: Int, config: Config)
	{
		// Only position 2 stores "1". Positions 0, 1 and any other value store "0".
		val userVulkanSetting = SingleAttribute(config, "r.UserVulkanSetting", if (position == 2) "1" else "0", "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(userVulkanSetting))
	}

	fun lightMethod(position: Int, config: Config)
	{
		// The position is written as r.bloomQuality, the same key that firstCallMethod stages for
		// deletion.
		val light = SingleAttribute(config, "r.bloomQuality", position.toString(), "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(light))
	}

	fun detailMethod(position: Int, config: Config)
	{
		// Positions 1 to 3 are shifted down by one, so 3 gives "2". Position 0 and anything above
		// 3 give "0".
		val detailMode = SingleAttribute(config, "r.DetailMode", (when (position)
		                                                       {
			                                                       1    -> 0
			                                                       2    -> 1
			                                                       3    -> 2
			                                                       else -> 0
		                                                       }).toString(), "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(detailMode))
	}

	fun colorMethod(position: Int, config: Config)
	{
		// The position is stored unchanged as the scene colour format.
		val color = SingleAttribute(config, "r.Mobile.SceneColorFormat", position.toString(), "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(color))
	}

	fun foliageObjectMethod(position: Int, config: Config)
	{
		// The attribute starts with the literal string "null", which the when below always
		// overwrites. Position 1 gives "0.6" and every other position, including 0, gives "0.8".
		val foliage = SingleAttribute(config, "foliage.LODDistanceScale", "null", "UserCustom DeviceProfile", Config.actionADD)
		foliage.value = when (position)
		{
			1    -> "0.6"
			2    -> "0.8"
			else -> "0.8"
		}
		config.replace(arrayOf(foliage))
	}

	fun loadObjectMethod(position: Int, config: Config)
	{
		// A higher position gives a lower scale: 1 is "1.3" and 2 is "1.1". Position 0 and
		// anything above 2 fall to "0.8".
		val load = SingleAttribute(config, "r.StaticMeshLODDistanceScale", null, "UserCustom DeviceProfile", Config.actionADD)
		load.value = when (position)
		{
			1    -> "1.3"
			2    -> "1.1"
			else -> "0.8"
		}
		config.replace(arrayOf(load))
	}

	fun improvementEffectMethod(position: Int, config: Config)
	{
		// Position 1 is "0.5" and 3 is "1.0". Position 2, 0 and any other value fall to "0.75".
		val improvement = SingleAttribute(config, "r.EmitterSpawnRateScale", null, "UserCustom DeviceProfile", Config.actionADD)
		improvement.value = when (position)
		{
			1 -> "0.5"
			3 -> "1.0"
			else -> "0.75"
		}
		config.replace(arrayOf(improvement))
	}

	fun effectsMethod(position: Int, config: Config)
	{
		// The bias drops as the position rises: 2 gives "1" and 3 gives "0". Position 0, 1 or any
		// other value gives "2".
		val effect = SingleAttribute(config, "r.ParticleLODBias", null, "UserCustom DeviceProfile", Config.actionADD)
		effect.value = when (position)
		{
			2 -> "1"
			3 -> "0"
			else -> "2"
		}
		config.replace(arrayOf(effect))
	}

	fun textureMethod(position: Int, config: Config)
	{
		// The pool size grows by 50 per step from 100, so position 0 gives "100" and position 4
		// gives "300".
		val texture = SingleAttribute(config, "r.Streaming.PoolSize", (position * 50 + 100).toString(), "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(texture))
	}

	fun movingShadowsMethod(position: Int, config: Config)
	{
		// The position is stored unchanged as the dynamic object shadow setting.
		val movingObjectShadows = SingleAttribute(config, "r.Mobile.DynamicObjectShadow", position.toString(), "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(movingObjectShadows))
	}

	fun shadowDistanceMethod(position: Int, config: Config)
	{
		// Positions 0 to 3 give "0.3", "0.5", "0.7" and "0.85". Position 4, and any value not
		// listed, gives "1.0".
		val shadowDistance = SingleAttribute(config, "r.Shadow.DistanceScale", null, "UserCustom DeviceProfile", Config.actionADD)
		shadowDistance.value = when (position)
		{
			0    -> "0.3"
			1    -> "0.5"
			2    -> "0.7"
			3    -> "0.85"
			else -> "1.0"
		}
		config.replace(arrayOf(shadowDistance))
	}

	fun shadowsMethod(position: Int, config: Config)
	{
		val maxCSMShadowResolution = SingleAttribute(config, "r.Shadow.MaxCSMResolution", null, "UserCustom DeviceProfile", Config.actionADD)
		val maxMobileCascades = SingleAttribute(config, "r.Shadow.CSM.MaxMobileCascades", null, "UserCustom DeviceProfile", Config.actionADD)
		val userShadowSwitch = SingleAttribute(config, "r.UserShadowSwitch", null, "UserCustom DeviceProfile", Config.actionADD)
		val shadowQuality = SingleAttribute(config, "r.ShadowQuality", null, "UserCustom DeviceProfile", Config.actionADD)
		// Position 0 switches all four keys to actionDELETE and sets no values. Positions above 5
		// leave every value null.
		when (position)
		{
			0    ->
			{
				userShadowSwitch.action = Config.actionDELETE
				shadowQuality.action = Config.actionDELETE
				maxMobileCascades.action = Config.actionDELETE
				maxCSMShadowResolution.action = Config.actionDELETE
			}
			// Positions 1 to 5 set UserShadowSwitch and ShadowQuality to "1". Cascades step
			// through 1, 1, 2, 2, 2 and CSM resolution through 128, 512, 512, 1024, 2048.
			1    ->
			{
				userShadowSwitch.value = "1"
				shadowQuality.value = "1"
				maxMobileCascades.value = "1"
				maxCSMShadowResolution.value = "128"
			}
			2    ->
			{
				userShadowSwitch.value = "1"
				shadowQuality.value = "1"
				maxMobileCascades.value = "1"
				maxCSMShadowResolution.value = "512"
			}
			3    ->
			{
				userShadowSwitch.value = "1"
				shadowQuality.value = "1"
				maxMobileCascades.value = "2"
				maxCSMShadowResolution.value = "512"
			}
			4    ->
			{
				maxMobileCascades.value = "2"
				maxCSMShadowResolution.value = "1024"
				userShadowSwitch.value = "1"
				shadowQuality.value = "1"
			}
			5    ->
			{
				userShadowSwitch.value = "1"
				shadowQuality.value = "1"
				maxMobileCascades.value = "2"
				maxCSMShadowResolution.value = "2048"
			}
		}
		// All four attributes are replaced even at position 0, where each carries only the delete
		// action.
		config.replace(arrayOf(maxCSMShadowResolution, maxMobileCascades, userShadowSwitch, shadowQuality))
	}

	fun graphicsMethod(position: Int, config: Config)
	{
		// userQuality and mobileHDR use the four-argument default action. mobileHDR keeps its
		// starting "0" for positions 0 to 2.
		val userQuality = SingleAttribute(config, "r.UserQualitySetting", null, "UserCustom DeviceProfile")
		val mobileTonemapper = SingleAttribute(config, "r.Mobile.TonemapperFilm", null, "UserCustom DeviceProfile", Config.actionDELETE)
		val mobileHDR = SingleAttribute(config, "r.MobileHDR", "0", "UserCustom DeviceProfile")
		// Positions 2 and 3 share quality "2"; position 3 also turns on the tonemapper and HDR.
		// The tonemapper moves from actionDELETE to actionADD only at positions 3 and 4. Any
		// position outside 0 to 4 leaves userQuality null.
		when (position)
		{
			0    -> userQuality.value = "0"
			1    -> userQuality.value = "1"
			2    -> userQuality.value = "2"
			3    ->
			{
				mobileTonemapper.value = "1"
				mobileTonemapper.action = Config.actionADD
				mobileHDR.value = "1"
				userQuality.value = "2"
			}
			4    ->
			{
				userQuality.value = "3"
				mobileTonemapper.value = "1"
				mobileHDR.value = "1"
				mobileTonemapper.action = Config.actionADD
			}
		}
		// The tonemapper is passed even when it still holds actionDELETE with a null value.
		config.replace(arrayOf(userQuality, mobileTonemapper, mobileHDR))
	}

	fun renderingMethod(position: Int, config: Config)
	{
		// The position is stored unchanged as the material quality level.
		val userMaterialQuality = SingleAttribute(config, "r.MaterialQualityLevel", position.toString(), "UserCustom DeviceProfile", Config.actionADD)
		config.replace(arrayOf(userMaterialQuality))
	}

	fun stylesMethod(position: Int, config: Config)
	{
		// Both keys get position plus one, so position 0 stores "1" and position 2 stores "3".
		val userMobileTone = SingleAttribute(config, "r.ACESStyle", (position + 1).toString(), "UserCustom DeviceProfile")
		val userEncodeHDR = SingleAttribute(config, "r.UserHDRSetting", (position + 1).toString(), "UserCustom DeviceProfile")
		config.replace(arrayOf(userEncodeHDR, userMobileTone))
	}

	fun antiMethod(position: Int, config: Config)
	{
		// Only positions 0 to 2 fill the five values. Any other position leaves all five null
		// while keeping actionADD.
		val userMSAA = SingleAttribute(config, "r.UserMSAASetting", null, "UserCustom DeviceProfile", Config.actionADD)
		val fSAA = SingleAttribute(config, "r.DefaultFeature.AntiAliasing", null, "UserCustom DeviceProfile", Config.actionADD)
		val mobileMSAA = SingleAttribute(config, "r.MobileMSAA", null, "UserCustom DeviceProfile", Config.actionADD)
		val mSAACount = SingleAttribute(config, "r.MSAACount", null, "UserCustom DeviceProfile", Config.actionADD)
		val maxAnisotropy = SingleAttribute(config, "r.MaxAnisotropy", null, "UserCustom DeviceProfile", Config.actionADD)
		when (position)
		{
			0    ->
			{
				userMSAA.value = "0"
				fSAA.value = "0.0"
				mobileMSAA.value = "0.0"
				mSAACount.value = "0"
				maxAnisotropy.value = "1"
			}
			1    ->
			{
				userMSAA.value = "1"
				fSAA.value = "2.0"
				mobileMSAA.value = "2.0"
				mSAACount.value = "4.0"
				maxAnisotropy.value = "2"
			}
			// At position 2, MobileMSAA rises to "4.0" while the default anti-aliasing feature
			// takes "3.0" and anisotropy "4".
			2    ->
			{
				userMSAA.value = "1"
				fSAA.value = "3.0"
				mobileMSAA.value = "4.0"
				mSAACount.value = "4.0"
				maxAnisotropy.value = "4"
			}
		}
		config.replace(arrayOf(userMSAA, fSAA, mobileMSAA, mSAACount, maxAnisotropy))
	}

	fun resolutionMethod(position: Int, config: Config)
	{
		// Position 2, position 0 and any position above 10 fall to "0.75", between position 1
		// ("0.60") and position 3 ("0.80").
		val mobileContentScaleFactor = SingleAttribute(config, "r.MobileContentScaleFactor", null, "UserCustom DeviceProfile", Config.actionADD)
		mobileContentScaleFactor.value = when (position)
		{
			1    -> "0.60"
			3    -> "0.80"
			4    -> "1"
			5    -> "1.20"
			6    -> "1.30"
			7    -> "1.35"
			8    -> "1.40"
			9    -> "1.44"
			10   -> "1.49"
			else -> "0.75"
		}
		config.replace(arrayOf(mobileContentScaleFactor))
	}

	fun fpsMethod(position: Int, config: Config)
	{
		// pubgLDR starts at "1" and keeps that value for every position except 0.
		val pubgLDR = SingleAttribute(config, "r.PUBGLDR", "1", "UserCustom DeviceProfile")
		val pubgDeviceFPSLow = SingleAttribute(config, "r.PUBGDeviceFPSLow", null, "UserCustom DeviceProfile")
		val pubgDeviceFPSMid = SingleAttribute(config, "r.PUBGDeviceFPSMid", null, "UserCustom DeviceProfile")
		val pubgDeviceFPSHigh = SingleAttribute(config, "r.PUBGDeviceFPSHigh", null, "UserCustom DeviceProfile")
		val pubgDeviceFPSHDR = SingleAttribute(config, "r.PUBGDeviceFPSHDR", null, "UserCustom DeviceProfile")
		// For the Lite package, r.DeviceFPSLevel "6" goes through its own replace call before the
		// FPS keys are replaced below.
		if (applicationSelected == Versions.Lite.packageName)
		{
			val isLite = SingleAttribute(config, "r.DeviceFPSLevel", "6", "UserCustom DeviceProfile")
			config.replace(arrayOf(isLite))
		}
		when (position)
		{
			// Position 0 sets actionDELETE on all five keys, including pubgLDR, and sets no values.
			// Positions above 4 leave the four FPS values null.
			0    ->
			{
				pubgDeviceFPSLow.action = Config.actionDELETE
				pubgDeviceFPSMid.action = Config.actionDELETE
				pubgDeviceFPSHigh.action = Config.actionDELETE
				pubgDeviceFPSHDR.action = Config.actionDELETE
				pubgLDR.action = Config.actionDELETE
			}
			1    ->
			{
				// Positions 1 to 4 write one rate to all four tiers: 30, 40, 60 and 90 frames.
				pubgDeviceFPSLow.value = "30"
				pubgDeviceFPSMid.value = "30"
				pubgDeviceFPSHigh.value = "30"
				pubgDeviceFPSHDR.value = "30"
			}
			2    ->
			{
				pubgDeviceFPSLow.value = "40"
				pubgDeviceFPSMid.value = "40"
				pubgDeviceFPSHigh.value = "40"
				pubgDeviceFPSHDR.value = "40"
			}
			3    ->
			{
				pubgDeviceFPSLow.value = "60"
				pubgDeviceFPSMid.value = "60"
				pubgDeviceFPSHigh.value = "60"
				pubgDeviceFPSHDR.value = "60"
			}
			4    ->
			{
				pubgDeviceFPSLow.value = "90"
				pubgDeviceFPSMid.value = "90"
				pubgDeviceFPSHigh.value = "90"
				pubgDeviceFPSHDR.value = "90"
			}
		}
		// pubgLDR is replaced together with the four tier keys, so at position 0 all five are
		// staged for deletion.
		config.replace(arrayOf(pubgLDR, pubgDeviceFPSLow, pubgDeviceFPSMid, pubgDeviceFPSHigh, pubgDeviceFPSHDR))
	}
}
