-- Requires the plugin and chains a few requests: each listener prints its event, then makes the next
-- request.
local gamestick = require("plugin.gamestick")

local function show(event, indent)
  indent = indent or ""
  local fields = {}
  for key, value in pairs(event) do fields[#fields + 1] = {tostring(key), value} end
  table.sort(fields, function(a, b) return a[1] < b[1] end)
  for _, field in ipairs(fields) do
    local key, value = field[1], field[2]
    if type(value) == "table" then
      print(indent .. key .. ":")
      show(value, indent .. "  ")
    else
      print(indent .. key .. " = " .. tostring(value))
    end
  end
end

local function listener(nextRequest)
  return function(event)
    print("-- event")
    show(event)
    if nextRequest then nextRequest() end
  end
end

local function loadState()
  gamestick.LoadState({requestID = 5}, listener(function()
    gamestick.IAPGetItemsForPurchase({requestID = 6}, listener(function()
      gamestick.IAPPurchaseItem({itemID = "sword", requestID = 7}, listener(function()
        gamestick.DownloadResource({url = "file:examples/server.json"}, listener())
      end))
    end))
  end))
end

gamestick.LBSaveScore({score = 400, requestID = 1}, listener(function()
  gamestick.LBGetTop50({requestID = 2}, listener(function()
    gamestick.LBGetNearest({range = 1, sort_ascending = true, requestID = 3}, listener(function()
      gamestick.SaveState({data = "level 3", requestID = 4}, listener(loadState))
    end))
  end))
end))
