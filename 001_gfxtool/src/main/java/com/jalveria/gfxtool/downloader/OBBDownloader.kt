package com.jalveria.gfxtool.downloader
